/*
 * AsyncTask that recomputes, on a background thread, the muted flag of every element in the given
 * account's tweet timelines. For each tab type from HOME to PROFILE it walks that type's stack of
 * tab items, and for each TweetTimeline sets every element's flag from MuteEntry.applyMute. Any
 * exception ends the pass and is only logged, and the result is always null.
 */
package jp.norrato.jigtwi.android;

import android.os.AsyncTask;

import java.util.List;
import java.util.Stack;

import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.util.DebugLog;

final class MuteReapplyTask extends AsyncTask {
    final TabViewActivity activity;
    final long accountId;

    MuteReapplyTask(TabViewActivity tabViewActivity, long accountId) {
        this.activity = tabViewActivity;
        this.accountId = accountId;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        try {
            // timelines maps an account id to a list indexed by TabType ordinal, each entry a
            // stack of tab items; when the account has no entry there is nothing to do.
            List list = (List) this.activity.timelines.get(this.accountId);
            if (list != null) {
                // Covers the ordinals from HOME through PROFILE inclusive, so the list must have
                // an entry for each of them.
                for (int ordinal = TabType.HOME.ordinal(); ordinal <= TabType.PROFILE.ordinal(); ordinal++) {
                    for (TabItem tabItem : (Stack<TabItem>) list.get(ordinal)) {
                        if (tabItem != null && tabItem instanceof TweetTimeline) {
                            for (TimelineElement timelineElement : (List<TimelineElement>) ((TweetTimeline) tabItem).getAdapter().getItemList()) {
                                timelineElement.setIsMuted(MuteEntry.applyMute(this.activity, this.accountId, timelineElement));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return null;
    }
}
