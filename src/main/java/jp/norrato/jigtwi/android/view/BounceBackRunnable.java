/*
 * Animates the bounce back. Each run advances the view's scroller and scrolls to its current y,
 * then reposts itself on the view until the scroller finishes.
 */
package jp.norrato.jigtwi.android.view;

final class BounceBackRunnable implements Runnable {
    final BounceScrollView view;

    BounceBackRunnable(BounceScrollView view) {
        this.view = view;
    }
    
    @Override
    public final void run() {
        view.scroller.computeScrollOffset();
        view.scrollTo(0, view.scroller.getCurrY());

        if (!view.scroller.isFinished()) {
            view.post(this);
        }
    }
}
