/*
 * Result callback for sending one direct message, with one method for success and one that
 * receives the twitter4j exception on failure.
 */
package jp.norrato.jigtwi.android.compose;

import twitter4j.TwitterException;

public interface SendCallback {
	void onSuccess();
	void onError(TwitterException e);
}
