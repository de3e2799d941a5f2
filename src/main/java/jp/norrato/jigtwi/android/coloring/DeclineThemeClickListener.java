package jp.norrato.jigtwi.android.coloring;

import android.view.View;

/**
 * Declines the previewed theme. The selector ignores this result and stays open.
 */
final class DeclineThemeClickListener
	implements android.view.View.OnClickListener
{

	final ColoringPreviewActivity activity;

	DeclineThemeClickListener(ColoringPreviewActivity owner)
	{
		activity = owner;
	}

	@Override
	public final void onClick(View view)
	{
		// -2 tells the caller that no theme was chosen
		activity.setResult(-2);
		activity.finish();
	}
}
