/*
 * Opens the preview screen for the tapped grid item: the theme is stored on the activity as
 * selectedTheme, and its name() goes to ColoringPreviewActivity under the extra "coloring",
 * started for a result with request code 0.
 */
package jp.norrato.jigtwi.android.coloring;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class ThemeItemListener
	implements android.widget.AdapterView.OnItemClickListener
{

	final ColoringSelectActivity activity;

	ThemeItemListener(ColoringSelectActivity owner)
	{
		activity = owner;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		activity.selectedTheme = (ColoringTheme)activity.gridAdapter.getItem(position);
		Intent intent = new Intent(activity, ColoringPreviewActivity.class);
		intent.putExtra("coloring", activity.selectedTheme.name());
		activity.startActivityForResult(intent, 0);
	}
}
