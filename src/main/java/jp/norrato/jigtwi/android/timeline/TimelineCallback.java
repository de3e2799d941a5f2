/*
 * Callback with a single hook for asking a timeline to load more entries.
 */
package jp.norrato.jigtwi.android.timeline;

public interface TimelineCallback {
	void onLoadMore();
}
