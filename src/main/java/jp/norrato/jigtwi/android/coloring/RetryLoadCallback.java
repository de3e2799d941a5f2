/*
 * Ends a retried archive download: the preview area comes back, and on success the error layout
 * goes and the grid shows the refreshed themes.
 */
package jp.norrato.jigtwi.android.coloring;

import android.view.View;

final class RetryLoadCallback
	implements BooleanCallback
{

	final RetryClickListener retryListener;

	RetryLoadCallback(RetryClickListener listener)
	{
		retryListener = listener;
	}

	@Override
	public final void onResult(boolean result)
	{
		retryListener.previewLayout.setVisibility(View.VISIBLE);
		// On failure the error layout and its retry button stay, so the user can try again.
		if(result)
		{
			retryListener.unableLayout.setVisibility(View.GONE);
			retryListener.outer.activity.gridAdapter.notifyDataSetChanged();
			retryListener.grid.setVisibility(View.VISIBLE);
		}
	}
}
