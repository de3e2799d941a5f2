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
    public final void onBoundsChanged(int i, int i2, int i3, int i4) {
        DebugLog.verbose(Integer.valueOf(i), Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(i4));
        this.activity.updateLayoutForOrientation();
    }
}
