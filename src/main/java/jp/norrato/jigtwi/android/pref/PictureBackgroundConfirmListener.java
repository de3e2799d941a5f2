/*
 * Answers the background-image confirmation shown after a coloring change: YES turns the picture
 * background off, and either answer closes the dialog and finishes the settings screen 50 ms later
 * via DismissRunnable.
 */
package jp.norrato.jigtwi.android.pref;

import android.os.Handler;
import android.view.View;

import jp.norrato.jigtwi.android.view.DialogButton;

final class PictureBackgroundConfirmListener implements View.OnClickListener {

	final JigtwiPreferenceActivity activity;

	PictureBackgroundConfirmListener(JigtwiPreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		if (v.getTag().equals(
				DialogButton.YES.toString())) {
			// 背景画像をオフにする
			activity.onPreferenceChanged(
					PreferenceItem.ENABLE_PICTURE_BACKGROUND, false);
		}
		activity.confirmDialog.dismiss();
		new Handler().postDelayed(new DismissRunnable(this), 50);
	}
}
