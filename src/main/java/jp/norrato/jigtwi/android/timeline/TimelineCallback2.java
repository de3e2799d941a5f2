package jp.norrato.jigtwi.android.timeline;

import twitter4j.TwitterException;

/**
 * Receives the outcome of a timeline load: either an error or completion.
 */
public interface TimelineCallback2 {
	void onError(TwitterException te);

	void onComplete();
}
