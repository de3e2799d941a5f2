/*
 * On each message, marks msg.obj, which must be a TimelineElement, as the start of a multi-reply.
 * It then refreshes the timeline list on the visible page.
 */
package jp.norrato.jigtwi.android;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import jp.norrato.jigtwi.android.timeline.TabTimeline;
import jp.norrato.jigtwi.android.timeline.TimelineElement;

final class TimelineHandler extends Handler {
    final TabViewActivity activity;

    TimelineHandler(TabViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        this.activity.setMultiReplyStart((TimelineElement) msg.obj);
        View currentView = this.activity.pagerAdapter.getFragment(this.activity.pager.getCurrentItem()).getView();
        // Only a FrameLayout page whose first child is a TabTimeline is refreshed; the instanceof
        // checks skip a null or any other view.
        if (currentView instanceof FrameLayout) {
            View v = ((FrameLayout) currentView).getChildAt(0);
            if (v instanceof TabTimeline) {
                ((TabTimeline) v).getTweetAdapter().notifyDataSetChanged();
            }
        }
    }
}
