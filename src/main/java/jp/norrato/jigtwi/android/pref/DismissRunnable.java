package jp.norrato.jigtwi.android.pref;

final class DismissRunnable implements Runnable {

	final PictureBackgroundConfirmListener outer;

	DismissRunnable(final PictureBackgroundConfirmListener outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Runs on the main thread through the posted Handler, after the dialog has been dismissed.
		outer.activity.finish();
	}
}
