package jp.norrato.jigtwi.android.view;

import android.content.Context;

/**
 * Base of the profile, list, mute and tweet detail dialogs. Tasks that only hold the dialog reach
 * the activity through parentContext.
 */
public abstract class BaseDialog extends CustomDialog {
	/** The activity the dialog was opened from; the same object as context. */
	public Context parentContext;

	public BaseDialog(final Context context, final int theme) {
		super(context, theme);
		this.parentContext = context;
	}

	/**
	 * A string resource, read through the dialog's context.
	 */
	public final String getString(final int resId) {
		return context.getString(resId);
	}
}
