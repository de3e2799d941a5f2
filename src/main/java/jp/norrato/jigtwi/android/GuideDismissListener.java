/*
 * Dismiss handler that puts the new-tweet button's background and padding back to fixed values and
 * clears the guide reference.
 */
package jp.norrato.jigtwi.android;

import android.content.DialogInterface;

import jp.norrato.jigtwi.android.coloring.ColoringCache;

/**
 * Dismissing the guide applies the same reset as the click and cancel handlers.
 */
final class GuideDismissListener implements DialogInterface.OnDismissListener {
    final TabViewActivity activity;

    GuideDismissListener(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.newTweetButtonView.setBackgroundResource(ColoringCache.getAttrResourceId(this.activity, 33));
        this.activity.newTweetButtonView.setPadding(0, 0, 0, 0);
        // On Android a cancel also dismisses, so this and GuideCancelListener can both run; the
        // same reset twice leaves the same state.
        this.activity.guideDialog = null;
    }
}
