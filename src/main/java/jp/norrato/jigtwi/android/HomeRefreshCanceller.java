/*
 * Cancels one timeline's refresh when run, using the timeline captured at construction.
 */
package jp.norrato.jigtwi.android;

import jp.norrato.jigtwi.android.timeline.TweetTimeline;

/**
 * Task that cancels one timeline's refresh, passing false to cancelRefresh.
 */
final class HomeRefreshCanceller implements Runnable {
    final TabViewActivity activity;
    final TweetTimeline timeline;

    HomeRefreshCanceller(TabViewActivity tabViewActivity, TweetTimeline tweetTimeline) {
        this.activity = tabViewActivity;
        this.timeline = tweetTimeline;
    }

    @Override
    public final void run() {
        // The timeline is fixed when this is built, so it cancels that same instance even if the
        // current account changes first.
        this.timeline.cancelRefresh(false);
    }
}
