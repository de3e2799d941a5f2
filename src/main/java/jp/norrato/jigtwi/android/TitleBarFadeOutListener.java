/*
 * Animation listener that, when the animation ends, hides the layout with GONE so it no longer
 * takes space, and detaches the ended animation from it. The start and repeat callbacks do
 * nothing.
 */
package jp.norrato.jigtwi.android;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

final class TitleBarFadeOutListener implements Animation.AnimationListener {
    final TabViewActivity activity;
    final LinearLayout layout;

    TitleBarFadeOutListener(TabViewActivity tabViewActivity, LinearLayout linearLayout) {
        this.activity = tabViewActivity;
        this.layout = linearLayout;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.layout.setVisibility(View.GONE);
        this.layout.clearAnimation();
    }
}
