package jp.norrato.jigtwi.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, as in multi-reply mode. Pages can still be changed
 * from code.
 */
public class LockableViewPager extends ViewPager {
	private boolean isForcedUnableToDrag;

	public LockableViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * While true, touches no longer move the pages.
	 */
	public final void setIsForcedUnableToDrag(final boolean isForcedUnableToDrag) {
		this.isForcedUnableToDrag = isForcedUnableToDrag;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		if (isForcedUnableToDrag) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (isForcedUnableToDrag) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
