/*
 * Handles the answer to the API-saving confirmation dialog: a YES tap overwrites four per-account
 * settings with their defaults, then shows a done toast and rebuilds the settings list so the rows
 * show the new values.
 */
package jp.norrato.jigtwi.android.pref;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.view.DialogButton;

final class ApiEcoConfirmListener implements View.OnClickListener {
	final PreferenceClickListener outer;

	ApiEcoConfirmListener(final PreferenceClickListener outer) {
		this.outer = outer;
	}

	@Override
	public final void onClick(final View v) {
		// Only the YES button, identified by its view tag, changes anything; any other button does
		// nothing.
		if (v.getTag().equals(
				DialogButton.YES.toString())) {
			final long accountId = Account
					.getCurrentAccountId(outer.activity);
			// Writes the same per-account preferences file the activity reads, named by the
			// current account id as a decimal string.
			final SharedPreferences.Editor e = outer.activity
					.getSharedPreferences(Long.toString(accountId),
							Activity.MODE_PRIVATE).edit();

			e.putString(PreferenceItem.GET_TWEET_COUNT.key,
					TweetCountOption.DEFAULT.toString());
			e.putBoolean(PreferenceItem.ENABLE_AUTO_NEXT_LOAD.key,
					PreferenceItem.ENABLE_AUTO_NEXT_LOAD.defaultBoolean);
			e.putBoolean(
					PreferenceItem.ENABLE_AUTO_REFRESH_AFTER_TWEET.key,
					PreferenceItem.ENABLE_AUTO_REFRESH_AFTER_TWEET.defaultBoolean);
			e.putBoolean(
					PreferenceItem.ENABLE_SIMULTANEOUS_REFRESH.key,
					PreferenceItem.ENABLE_SIMULTANEOUS_REFRESH.defaultBoolean);
			e.commit();
			outer.activity.showToast(R.string.preference_api_eco_confirm_done);
			outer.activity.buildPreferenceList();
		}
	}
}
