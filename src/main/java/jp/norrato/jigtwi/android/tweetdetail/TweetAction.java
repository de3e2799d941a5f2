/*
 * Names the five operations that TweetActionTask runs and that dialogs get back in updateTweet and
 * onTweetError.
 */
package jp.norrato.jigtwi.android.tweetdetail;

public enum TweetAction
{
	FAVORIRE,
	DESTROY_FAVORITE,
	RETWEET,
	DELETE_RETWEET,
	DELETE,
}
