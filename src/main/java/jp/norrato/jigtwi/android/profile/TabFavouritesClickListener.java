/*
 * Click handler that opens a favourites timeline tab; the constructor captures every value the tab
 * needs, so the click only builds and adds it.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;

/**
 * Favourites count click adds a favourites timeline tab for the captured user id, tab type and
 * account.
 */
final class TabFavouritesClickListener implements View.OnClickListener {
    final TabProfile profile;
    final long userId;
    final int index;
    final Account user;

    TabFavouritesClickListener(TabProfile tabProfile, long userId, int index, Account account) {
        this.profile = tabProfile;
        this.userId = userId;
        this.index = index;
        this.user = account;
    }

    @Override
    public final void onClick(View view) {
        // Each click builds a new TweetTimeline from the captured values and the profile's
        // context, then passes it to the host's addTab.
        this.profile.tabHost.addTab(new TweetTimeline(this.userId, this.index, this.profile.context, TimelineType.FAVOURITES, this.user));
    }
}
