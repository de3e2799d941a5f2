package jp.norrato.jigtwi.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import jp.norrato.jigtwi.android.R;

/**
 * Base of the app's own dialogs. It keeps the context it was built with and holds the setup its
 * subclasses call after setContentView: initLayout for the window, initViews for the views.
 */
public abstract class CustomDialog extends Dialog {
	/** The context the dialog was built with, normally the activity. */
	public Context context;

	/**
	 * The window has no title bar; the layout set by the subclass draws its own header.
	 */
	public CustomDialog(final Context context, final int theme) {
		super(context, theme);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Stretches the window to the screen width. The soft keyboard resizes the window rather than
	 * covering it.
	 */
	protected final void initLayout() {
		final Window window = getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Makes the layout's close button dismiss the dialog. A layout without one is left as it is.
	 */
	protected void initViews() {
		final View closeButton = findViewById(R.id.dialog_close_button);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dismiss();
				}
			});
		}
	}
}
