/*
 * Handles a tap on one settings row by opening the editor for its PreferenceType. Value rows open
 * a dialog seeded with the stored value, with the activity as the listener that saves the result;
 * coloring opens a separate screen for a result; action rows open a confirmation whose listener
 * gets this object to reach the activity. A type matching no branch does nothing.
 */
package jp.norrato.jigtwi.android.pref;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.coloring.ColoringSelectActivity;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.DialogFactory;

final class PreferenceClickListener implements View.OnClickListener {

	/**
	 * Owner screen; the confirmation listeners reach its prefs, toast and list rebuild through
	 * this field.
	 */
	final JigtwiPreferenceActivity activity;
	final PreferenceItem preference;

	PreferenceClickListener(final JigtwiPreferenceActivity activity,
			final PreferenceItem preference) {
		this.activity = activity;
		this.preference = preference;
	}

	@Override
	public final void onClick(final View v) {
		DebugLog.verbose(preference);
		if (preference.type == PreferenceType.CHOICE) {
			LabelledOption choice = preference.loadChoice(activity.prefs);
			PreferenceDialog.newChoiceDialog(activity, preference, choice,
					activity).show();
		} else if (preference.type == PreferenceType.BOOLEAN) {
			boolean checked = activity.prefs.getBoolean(preference.key, preference.defaultBoolean);
			PreferenceDialog.newBooleanDialog(activity, preference, checked,
					activity).show();
		} else if (preference.type == PreferenceType.INTEGER) {
			int textSize = activity.prefs.getInt(preference.key,
					preference.defaultInt);
			PreferenceDialog.newTextSizeDialog(activity, preference, textSize,
					activity).show();
		} else if (preference.type == PreferenceType.COLORING) {
			Intent intent =
					new Intent(activity, ColoringSelectActivity.class);
			// Request code 0; the activity's onActivityResult acts on any OK result without
			// checking it.
			activity.startActivityForResult(intent, 0);
		} else if (preference.type == PreferenceType.TEXT) {
			String filter = activity.prefs.getString(preference.key, "");
			PreferenceDialog.newTextDialog(activity, preference, filter,
					activity).show();
		} else if (preference.type == PreferenceType.CLEAR_CACHE) {
			final String msg = activity.getResources()
					.getString(R.string.preference_clear_cache_confirm);
			DialogFactory.newConfirmDialog(activity, msg, new ClearCacheConfirmListener(this)).show();
		} else if (preference.type == PreferenceType.API_ECO) {
			final Resources res = activity.getResources();
			// Builds the confirmation text listing what API saving applies: the default tweet
			// count label, then auto next load, simultaneous refresh and auto refresh after tweet
			// each shown as false, between an intro and a closing line. ApiEcoConfirmListener
			// applies the settings on YES.
			final StringBuilder msg = new StringBuilder()
					.append(res
							.getString(R.string.preference_api_eco_confirm))
					.append("\n\n")
					.append(res.getString(R.string.preference_get_tweet_count))
					.append(": ")
					.append(res
							.getString(TweetCountOption.DEFAULT.getLabelResId()));
			msg.append("\n")
					.append(res
							.getString(R.string.preference_enable_auto_next_load))
					.append(": ")
					.append(res
							.getString(R.string.preference_false));
			msg.append("\n")
					.append(res
							.getString(R.string.preference_enable_simultaneous_refresh))
					.append(": ")
					.append(res
							.getString(R.string.preference_false));
			msg.append("\n")
					.append(res
							.getString(R.string.preference_enable_auto_refresh_after_tweet))
					.append(": ")
					.append(res
							.getString(R.string.preference_false));
			msg.append("\n\n")
					.append(res
							.getString(R.string.preference_api_eco_confirm_suffix));

			DialogFactory.newConfirmDialog(activity, msg.toString(),
					new ApiEcoConfirmListener(this)).show();
		} else if (preference.type == PreferenceType.RESET) {
			final String msg = activity.getResources()
					.getString(R.string.preference_reset_confirm);
			// Reset and clear-cache confirmations also receive this listener, so their YES
			// handlers can use the same activity.
			DialogFactory.newConfirmDialog(activity, msg,
					new ResetConfirmListener(this)).show();
		}
	}
}
