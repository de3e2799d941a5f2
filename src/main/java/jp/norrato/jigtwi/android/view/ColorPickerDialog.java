package jp.norrato.jigtwi.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Dialog around a ColorPickerView. Each colour picked goes to the listener at once; the dialog
 * closes with Back or a touch outside it.
 */
public final class ColorPickerDialog extends Dialog {

	public ColorPickerDialog(final Context context, final ColorChangeListener listener,
			final int initialColor) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final ColorPickerView picker = new ColorPickerView(context);
		// Set before the listener, so the initial colour is not reported back as a pick.
		picker.setColor(initialColor);
		picker.setListener(listener);
		setContentView(picker);
		setCanceledOnTouchOutside(true);
	}
}
