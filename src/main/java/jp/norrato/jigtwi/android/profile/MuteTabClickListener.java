/*
 * Click handler that adds a MuteTab for the stored user id and index to the profile's tab host,
 * built with the profile's context.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.mute.MuteTab;

final class MuteTabClickListener implements View.OnClickListener {
    final TabProfile profile;
    final long userId;
    final int index;

    MuteTabClickListener(TabProfile tabProfile, long userId, int index) {
        this.profile = tabProfile;
        this.userId = userId;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        this.profile.tabHost.addTab(new MuteTab(this.userId, this.index, this.profile.context));
    }
}
