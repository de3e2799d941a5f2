package jp.norrato.jigtwi.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

/**
 * Invisible full-screen dialog that takes the touches and keys while an account switch runs.
 * Nobody dismisses it: it closes itself after COVER_MILLIS, and since the switch is queued on the
 * same thread with a shorter delay, that is after the switch has run.
 */
public final class ScreenCoverDialog extends Dialog {
	/** How long the cover stays up; longer than the 50 ms the switch waits before it starts. */
	private static final long COVER_MILLIS = 500L;

	public ScreenCoverDialog(final Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setContentView(new View(context));
		setCancelable(false);
	}

	@Override
	public void show() {
		super.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isShowing()) {
					dismiss();
				}
			}
		}, COVER_MILLIS);
	}
}
