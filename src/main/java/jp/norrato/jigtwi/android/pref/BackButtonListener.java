/*
 * Back button handler for the settings screen: when the screen was opened with the onFinish extra
 * set to SelectAccountActivity, it starts the account selection screen before finishing.
 */
package jp.norrato.jigtwi.android.pref;

import android.content.Intent;
import android.view.View;

import jp.norrato.jigtwi.android.SelectAccountActivity;

final class BackButtonListener implements View.OnClickListener {

	final JigtwiPreferenceActivity activity;

	BackButtonListener(final JigtwiPreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (activity.finishTarget != null && activity.finishTarget.equals("SelectAccountActivity")) {
			Intent i = new Intent(activity, SelectAccountActivity.class);
			activity.startActivity(i);
		}
		activity.finish();
	}
}
