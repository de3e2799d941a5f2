/*
 * Animation listener that hides the title bar when its slide ends and clears the animation. If a
 * tweet dialog, or failing that a DM dialog, is still set on the activity, it then shows the
 * matching sending header through showTitleProgress; with neither set, nothing more is shown.
 */
package jp.norrato.jigtwi.android;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

final class TitleBarSlideOutListener implements Animation.AnimationListener {
    final TabViewActivity activity;
    final LinearLayout titleBar;

    TitleBarSlideOutListener(TabViewActivity tabViewActivity, LinearLayout linearLayout) {
        this.activity = tabViewActivity;
        this.titleBar = linearLayout;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.titleBar.setVisibility(View.GONE);
        this.titleBar.clearAnimation();
        // The tweet dialog is checked first, so when both are set the tweet header is shown.
        if (this.activity.tweetDialog != null) {
            this.activity.showTitleProgress(this.activity.getString(R.string.tweet_sending_header));
        } else if (this.activity.dmDialog != null) {
            this.activity.showTitleProgress(this.activity.getString(R.string.new_dm_sending_header));
        }
    }
}
