/*
 * Clears the menu's animation once the slide ends, dropping the transform that fillAfter would
 * otherwise keep; start and repeat events are ignored.
 */
package jp.norrato.jigtwi.android.imgview;

import android.view.animation.Animation;

final class MenuAnimationListener implements Animation.AnimationListener {

    final ImageViewDialog dialog;

    MenuAnimationListener(ImageViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        dialog.menuLayout.clearAnimation();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {}

    @Override
    public final void onAnimationStart(Animation animation) {}
}
