/*
 * Animation listener that, unless keepTitleBar is set, starts a second animation when the first
 * one ends: the title bar slides up by its own height, and TitleBarSlideOutListener handles the
 * end of that slide.
 */
package jp.norrato.jigtwi.android;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

final class TitleBarSlideInListener implements Animation.AnimationListener {
    final TabViewActivity activity;
    final boolean keepTitleBar;

    TitleBarSlideInListener(TabViewActivity tabViewActivity, boolean keepTitleBar) {
        this.activity = tabViewActivity;
        this.keepTitleBar = keepTitleBar;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        if (!this.keepTitleBar) {
            TabViewActivity tabViewActivity = this.activity;
            LinearLayout linearLayout = (LinearLayout) tabViewActivity.findViewById(R.id.tabview_layout_title_bar);
            // Moves from y 0 to minus the bar's height in pixels, so the bar leaves through the
            // top.
            TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -linearLayout.getHeight());
            float f = tabViewActivity.getResources().getDisplayMetrics().density;
            // The height in density-independent units sets the timing: a 96 px bar at density 2
            // gives 48, so the slide lasts 48 × 33 = 1584 ms and starts after 48 × 44 = 2112 ms.
            int height = (int) (linearLayout.getHeight() / f);
            translateAnimation.setDuration(height * 33);
            translateAnimation.setStartOffset(44 * height);
            // Fill-after keeps the bar at its moved-off position until the end listener hides it.
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(new TitleBarSlideOutListener(tabViewActivity, linearLayout));
            linearLayout.startAnimation(translateAnimation);
        }
    }
}
