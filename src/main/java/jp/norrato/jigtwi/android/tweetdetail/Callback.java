/*
 * Declares a single no-argument completion notification for callers to implement.
 */
package jp.norrato.jigtwi.android.tweetdetail;

public interface Callback
{
	void onComplete();
}
