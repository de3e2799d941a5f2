package jp.norrato.jigtwi.android.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner with a message, shown while a task runs. The caller dismisses it when the task ends.
 */
public final class ProgressDialog2 extends ProgressDialog {

	public ProgressDialog2(final Context context, final String message) {
		super(context);
		setMessage(message);
	}

	public ProgressDialog2(final Context context, final int resId) {
		this(context, context.getString(resId));
	}

	/**
	 * Keeps Back and outside touches from closing it, for work that must run to its end, such as
	 * an account switch.
	 */
	public void prepare() {
		setCancelable(false);
	}

	/**
	 * Closes it if it is still showing.
	 */
	public void dispose() {
		if (isShowing()) {
			dismiss();
		}
	}
}
