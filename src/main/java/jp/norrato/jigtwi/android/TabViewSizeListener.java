/*
 * Listener that logs new and old bounds, then re-lays out the activity for its orientation.
 */
package jp.norrato.jigtwi.android;

import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.BoundsListener;

/**
 * After logging the four bound values, re-lays out the activity whenever they change.
 */
final class TabViewSizeListener implements BoundsListener {
    final TabViewActivity activity;

    TabViewSizeListener(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void onBoundsChanged(int width, int height, int oldWidth, int oldHeight) {
        DebugLog.verbose(Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(oldWidth), Integer.valueOf(oldHeight));
        // Runs on every call, with no check that the new size differs from the old one.
        this.activity.updateLayoutForOrientation();
    }
}
