/*
 * Observer interface with one onRefresh hook for refreshing a timeline.
 */
package jp.norrato.jigtwi.android.timeline;

public interface TimelineObserver {

	void onRefresh();

}
