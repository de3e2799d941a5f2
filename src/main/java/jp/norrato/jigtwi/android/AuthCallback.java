/*
 * Callback for the request-token step, receiving the authorization URL or the failure.
 */
package jp.norrato.jigtwi.android;

import twitter4j.TwitterException;

interface AuthCallback {
	public void onAuthorizationUrl(String authUrl);
	public void onError(TwitterException te);
}
