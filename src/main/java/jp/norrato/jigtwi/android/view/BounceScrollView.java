/*
 * A ScrollView that lets a fling run past scrollLimit toward the top and then animates back to it.
 * Each computeScroll measures scroll speed since the previous frame and moves the state from
 * SCROLLING to OVERSCROLL. It moves on to BOUNCING once the return animation on its own Scroller
 * starts, and to FINISHED when that Scroller ends. Any touch cancels the return and restarts at
 * SCROLLING; releasing above the limit starts a shorter return.
 */
package jp.norrato.jigtwi.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;
import android.widget.Scroller;

public class BounceScrollView extends ScrollView implements View.OnTouchListener {
    private float velocity;
    private long lastScrollTime;
    private int bounceOffset;
    private Runnable scrollRunnable;
    Scroller scroller;
    /**
     * Current bounce phase; only SCROLLING and OVERSCROLL let the base ScrollView advance its own
     * fling in computeScroll.
     */
    private int state = BounceState.SCROLLING;
    private int scrollLimit;
    
    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastScrollTime = System.currentTimeMillis();
        setOnTouchListener(this);
        initScroller();
    }
    
    public BounceScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lastScrollTime = System.currentTimeMillis();
        setOnTouchListener(this);
        initScroller();
    }
    
    private void initScroller() {
        scroller = new Scroller(getContext(), new DecelerateInterpolator());
        scrollRunnable = new BounceBackRunnable(this);
    }

    @Override
    public void computeScroll() {
        int oldY = getScrollY();
        if (state == BounceState.SCROLLING || state == BounceState.OVERSCROLL) {
            super.computeScroll();
        }
        int newY = getScrollY();
        long currentTime = System.currentTimeMillis();
        int timeDiff = (int) (currentTime - lastScrollTime);
        // Pixels per millisecond since the previous frame; a negative value means the content is
        // moving toward the top.
        velocity = ((float) (newY - oldY)) / timeDiff;
        lastScrollTime = currentTime;
        if (state == BounceState.SCROLLING && newY < scrollLimit && velocity < 0) {
            // Overshoot depth grows with speed: a velocity of -2 px/ms gives -100, and the clamp
            // keeps it to at most half of scrollLimit.
            bounceOffset = (int)(velocity * 50);
            if (bounceOffset < -scrollLimit/2) {
                bounceOffset = -scrollLimit/2;
            }
            state = BounceState.OVERSCROLL;
        }
        if (state == BounceState.OVERSCROLL && bounceOffset < 0
                && (newY < scrollLimit + bounceOffset
                || velocity == 0)) {
            // Stop any running return before starting a new one from the current position back to
            // scrollLimit over 500 ms.
            scroller.forceFinished(true);
            removeCallbacks(scrollRunnable);
            scroller.startScroll(0, newY, 0, scrollLimit - newY, 500);
            post(scrollRunnable);
            state = BounceState.BOUNCING;
        }
        if (state == BounceState.BOUNCING && scroller.isFinished()) {
            state = BounceState.FINISHED;
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scroller.forceFinished(true);
        removeCallbacks(scrollRunnable);
        state = BounceState.SCROLLING;
        int y = getScrollY();
        // Consuming a release above the limit keeps the base view from handling it, so the short
        // return animation is not overridden.
        if (event.getAction() == MotionEvent.ACTION_UP && y < scrollLimit) {
            scroller.startScroll(0, y, 0, scrollLimit - y, 250);
            post(scrollRunnable);
            return true;
        }
        return false;
    }
}
