/*
 * Ends the first coloring archive download for the theme selection screen. The preview area is
 * shown either way. Success refreshes the grid's adapter and reveals the grid, while failure shows
 * the error layout and wires its retry button to a RetryClickListener that repeats the download.
 */
package jp.norrato.jigtwi.android.coloring;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import jp.norrato.jigtwi.android.R;

final class ThemeArchiveLoadCallback
	implements BooleanCallback
{

	final ColoringSelectActivity activity;

	ThemeArchiveLoadCallback(ColoringSelectActivity owner)
	{
		activity = owner;
	}

	@Override
	public final void onResult(boolean result)
	{
		LinearLayout previewLayout = (LinearLayout)activity.findViewById(R.id.preview_layout);
		previewLayout.setVisibility(View.VISIBLE);
		GridView grid = (GridView)activity.findViewById(R.id.coloring_select_grid);
		if(result)
		{
			activity.gridAdapter.notifyDataSetChanged();
			grid.setVisibility(View.VISIBLE);
		} else
		{
			LinearLayout unableLayout = (LinearLayout)activity.findViewById(R.id.unable_get_images);
			unableLayout.setVisibility(View.VISIBLE);
			Button button = (Button)activity.findViewById(R.id.coloring_images_retry_button);
			// The listener gets this callback to reach the activity, plus the three views it
			// toggles on retry.
			button.setOnClickListener(new RetryClickListener(this, previewLayout, unableLayout, grid));
		}
	}
}
