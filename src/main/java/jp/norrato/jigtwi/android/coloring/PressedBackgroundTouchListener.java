package jp.norrato.jigtwi.android.coloring;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that shows the pressed background on ACTION_DOWN and restores the unpressed one
 * on ACTION_UP or ACTION_CANCEL.
 */
final class PressedBackgroundTouchListener
	implements android.view.View.OnTouchListener
{

	final ColoringLinearLayout layout;

	PressedBackgroundTouchListener(ColoringLinearLayout owner)
	{
		layout = owner;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			layout.setBackgroundKeepPadding(layout.backgroundOn);
		} else
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			layout.resetBackground();
		}
		// Returning false leaves the event unconsumed, so the view's normal click handling still
		// runs.
		return false;
	}
}
