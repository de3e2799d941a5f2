/*
 * Handles a picked background colour. It shows the saved message in the activity title, stores the
 * colour string under "bgcolor" in the account's preferences, saves the tab host state, and
 * rebuilds the profile page three seconds later.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.SharedPreferences;
import android.os.Handler;

import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.util.DebugLog;

final class BgColorSelectedListener implements ColorSelectedListener {
    final TabProfile profile;
    BgColorSelectedListener(TabProfile profile) {
        this.profile = profile;
    }

    @Override
    public final void onColorSelected(String color) {
        ((TabViewActivity) this.profile.context).showTitleMessage((CharSequence) TabProfile.bgImageSavedMessage(this.profile));
        SharedPreferences preferences = this.profile.getAccount().getPreferences(this.profile.context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("bgcolor", color);
        edit.commit();
        this.profile.tabHost.saveState();
        DebugLog.verboseMark();
        // DelayedReloadRunnable calls onCreatePage after 3000 ms, on the looper of this thread.
        new Handler().postDelayed(new DelayedReloadRunnable(this), 3000L);
    }
}
