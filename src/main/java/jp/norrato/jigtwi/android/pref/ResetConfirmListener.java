/*
 * On a YES tap in the reset confirmation, resets the current account's settings through
 * AppPreferences, shows a done toast and rebuilds the list so the rows show the restored values;
 * other buttons do nothing.
 */
package jp.norrato.jigtwi.android.pref;

import android.view.View;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.view.DialogButton;

final class ResetConfirmListener implements View.OnClickListener {

	final PreferenceClickListener outer;

	ResetConfirmListener(final PreferenceClickListener outer) {
		this.outer = outer;
	}

	@Override
	public final void onClick(final View v) {
		if (v.getTag().equals(
				DialogButton.YES.toString())) {
			final long accountId = Account
					.getCurrentAccountId(outer.activity);
			AppPreferences.resetAccountSettings(outer.activity, accountId, true);
			outer.activity.showToast(R.string.preference_reset_confirm_done);
			outer.activity.buildPreferenceList();
		}
	}

}
