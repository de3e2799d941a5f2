/*
 * Click handler that only closes the select activity, without setting a result.
 */
package jp.norrato.jigtwi.android.coloring;

import android.view.View;

final class BackClickListener
	implements android.view.View.OnClickListener
{

	final ColoringSelectActivity activity;

	BackClickListener(ColoringSelectActivity owner)
	{
		activity = owner;
	}

	@Override
	public final void onClick(View view)
	{
		activity.finish();
	}
}
