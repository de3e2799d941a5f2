/*
 * DeleteListTask calls this on the UI thread with the exception when the server call fails.
 */
package jp.norrato.jigtwi.android.lists;

import twitter4j.TwitterException;

public interface ListErrorCallback {
	
	void onError(TwitterException e);
}
