/*
 * Click handler for the guide that changes only the activity's button and field; it calls no
 * dismiss itself.
 */
package jp.norrato.jigtwi.android;

import android.view.View;

import jp.norrato.jigtwi.android.coloring.ColoringCache;

/**
 * Guide click: restores the new-tweet button background, removes its padding and clears
 * guideDialog.
 */
final class GuideClickListener implements View.OnClickListener {
    final TabViewActivity activity;

    GuideClickListener(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void onClick(View view) {
        // Uses the same ColoringCache lookup with attribute 33 as the cancel and dismiss handlers,
        // so all three leave the button looking the same.
        this.activity.newTweetButtonView.setBackgroundResource(ColoringCache.getAttrResourceId(this.activity, 33));
        this.activity.newTweetButtonView.setPadding(0, 0, 0, 0);
        this.activity.guideDialog = null;
    }
}
