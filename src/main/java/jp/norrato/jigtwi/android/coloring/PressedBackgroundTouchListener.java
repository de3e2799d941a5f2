package jp.norrato.jigtwi.android.coloring;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that shows the pressed background on ACTION_DOWN (0) and restores the unpressed
 * one on ACTION_UP (1) or ACTION_CANCEL.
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
		if(event.getAction() == 0)
		{
			layout.setBackgroundKeepPadding(layout.backgroundOn);
		} else
		if(event.getAction() == 1 || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			layout.resetBackground();
		}
		// Returning false leaves the event unconsumed, so the view's normal click handling still
		// runs.
		return false;
	}
}
