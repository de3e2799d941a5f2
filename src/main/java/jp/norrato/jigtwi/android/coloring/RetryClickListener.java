/*
 * Handles the retry button of the theme grid by hiding the preview area and starting the coloring
 * archive download again. It hands its views to a RetryLoadCallback that restores them.
 */
package jp.norrato.jigtwi.android.coloring;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

final class RetryClickListener
	implements android.view.View.OnClickListener
{

	final ThemeArchiveLoadCallback outer;
	final GridView grid;
	final LinearLayout previewLayout;
	final LinearLayout unableLayout;

	RetryClickListener(ThemeArchiveLoadCallback outerCallback, LinearLayout preview, LinearLayout unable, GridView gridView)
	{
		outer = outerCallback;
		previewLayout = preview;
		unableLayout = unable;
		grid = gridView;
	}

	@Override
	public final void onClick(View view)
	{
		// The preview area stays hidden while loading, and RetryLoadCallback shows it again
		// whatever the outcome.
		previewLayout.setVisibility(View.GONE);
		ColoringZipLoader.startLoading(outer.activity, new RetryLoadCallback(this));
	}
}
