package jp.norrato.jigtwi.android.coloring;

/**
 * Result of a retry. The error view is removed only on success, so after another failure it and
 * the retry button stay in place.
 */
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
		retryListener.previewLayout.setVisibility(0);
		if(result)
		{
			retryListener.unableLayout.setVisibility(8);
			retryListener.outer.activity.gridAdapter.notifyDataSetChanged();
			retryListener.grid.setVisibility(0);
		}
	}
}
