package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;

/**
 * Tweets count click adds a user timeline tab for the captured user id, tab type and account.
 */
final class TabTweetsClickListener implements View.OnClickListener {
    final TabProfile profile;
    final long userId;
    final int index;
    final Account user;

    TabTweetsClickListener(TabProfile tabProfile, long userId, int index, Account account) {
        this.profile = tabProfile;
        this.userId = userId;
        this.index = index;
        this.user = account;
    }

    @Override
    public final void onClick(View view) {
        this.profile.tabHost.addTab(new TweetTimeline(this.userId, this.index, this.profile.context, TimelineType.USER_TL, this.user));
    }
}
