/*
 * Click handler that returns the ordinal of the activity's selectedTheme as the result code and
 * closes the preview.
 */
package jp.norrato.jigtwi.android.coloring;

import android.view.View;

final class AcceptThemeClickListener
	implements android.view.View.OnClickListener
{

	final ColoringPreviewActivity activity;

	AcceptThemeClickListener(ColoringPreviewActivity owner)
	{
		activity = owner;
	}

	@Override
	public final void onClick(View view)
	{
		// selectedTheme must be non-null when the button is pressed.
		activity.setResult(activity.selectedTheme.ordinal());
		activity.finish();
	}
}
