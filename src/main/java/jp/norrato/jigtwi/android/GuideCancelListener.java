/*
 * Resets the new-tweet button when the guide dialog is cancelled, writing fields that
 * TabViewActivity holds.
 */
package jp.norrato.jigtwi.android;

import android.content.DialogInterface;

import jp.norrato.jigtwi.android.coloring.ColoringCache;

/**
 * Cancelling the guide applies the same reset as the click and dismiss handlers.
 */
final class GuideCancelListener implements DialogInterface.OnCancelListener {
    final TabViewActivity activity;

    GuideCancelListener(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // The background resource id is looked up through ColoringCache with the activity on each
        // cancel; nothing is cached here.
        this.activity.newTweetButtonView.setBackgroundResource(ColoringCache.getAttrResourceId(this.activity, 33));
        this.activity.newTweetButtonView.setPadding(0, 0, 0, 0);
        // newTweetButtonView must be non-null before this runs, since it is used without a check.
        this.activity.guideDialog = null;
    }
}
