/*
 * A hook that receives the TwitterException of a failed request, as used by TweetLoadingDialog's
 * loader.
 */
package jp.norrato.jigtwi.android.tweetdetail;

import twitter4j.TwitterException;

public interface ErrorCallback
{
	void onError(TwitterException e);
}
