/*
 * A LinearLayout that reports each size change to one registered BoundsListener, passing the new
 * and the previous width and height.
 */
package jp.norrato.jigtwi.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutWithSizeChangedEvent extends LinearLayout {

    private BoundsListener listener;

    public LinearLayoutWithSizeChangedEvent(Context context) {
        super(context);
    }
    
    public LinearLayoutWithSizeChangedEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Replaces any earlier listener; null stops the notifications.
     */
    public final void setSizeChangedListener(BoundsListener l) {
        listener = l;
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (listener != null) {
            listener.onBoundsChanged(w, h, oldw, oldh);
        }
    }
}
