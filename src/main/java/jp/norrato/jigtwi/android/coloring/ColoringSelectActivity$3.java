package jp.norrato.jigtwi.android.coloring;

import android.view.View;

/**
 * Back button handler, which finishes without setting a result.
 */
final class ColoringSelectActivity$3
	implements android.view.View.OnClickListener
{

	final ColoringSelectActivity activity;

	ColoringSelectActivity$3(ColoringSelectActivity owner)
	{
		activity = owner;
	}

	@Override
	public final void onClick(View view)
	{
		activity.finish();
	}
}
