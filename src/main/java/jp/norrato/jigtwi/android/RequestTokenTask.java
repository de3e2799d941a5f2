/*
 * Fetches an OAuth request token off the main thread and hands the result to an AuthCallback. The
 * background step builds an OAuth client with API key id 1, deletes any earlier saved token and
 * requests a new one for the callback URL. It saves that token to request_token_temp.dat for the
 * later access-token exchange and returns the authorization URL with a lang=ja parameter.
 * onPostExecute then calls onError if a TwitterException was recorded, otherwise
 * onAuthorizationUrl.
 */
package jp.norrato.jigtwi.android;

import android.content.Context;
import android.os.AsyncTask;

import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.FileStorage;
import jp.norrato.jigtwi.android.util.ObjectStore;

import twitter4j.TwitterException;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

final class RequestTokenTask extends AsyncTask<Object, Object, Object> {

    // リクエストトークン取得
    private Context context;
    private AuthCallback listener;
    private String callbackUrl;
    private boolean forceLogin;
    /**
     * Set on the background thread when the request fails; AsyncTask runs onPostExecute on the
     * main thread only after doInBackground returns, so the value is visible there.
     */
    private TwitterException error;

    public RequestTokenTask(Context context, String callbackUrl, AuthCallback listener, boolean forceLogin) {
        this.context = context;
        this.callbackUrl = callbackUrl;
        this.listener = listener;
        this.forceLogin = forceLogin;
    }

    @Override
    protected String doInBackground(Object... params) {
        return fetchAuthorizationUrl();
    }

    @Override
    protected void onPostExecute(Object result) {
        String authUrl = (String) result;
        if (error != null) {
            listener.onError(error);
        } else {
            // force_login follows lang, so a URL ending in ?oauth_token=T becomes
            // ?oauth_token=T&lang=ja&force_login=true.
            listener.onAuthorizationUrl(authUrl + (forceLogin ? "&force_login=true" : ""));
        }
    }

    /**
     * The old token file is deleted before the request, so a failed fetch leaves no earlier token
     * behind for the access-token exchange to pick up.
     */
    private String fetchAuthorizationUrl() {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(TwitterHelper.getConsumerKey(context, 1));
        builder.setOAuthConsumerSecret(TwitterHelper.getConsumerSecret(context, 1));
        Configuration conf = builder.build();
        OAuthAuthorization oauth = new OAuthAuthorization(conf);

        // 以前のトークン削除
        FileStorage.deleteFile("request_token_temp.dat", context);

        DebugLog.verboseMark();
        try {
            RequestToken requestToken = oauth.getOAuthRequestToken(callbackUrl);

            String url = requestToken.getAuthorizationURL();

            // The save result is only logged; the URL is returned either way.
            boolean res = ObjectStore.saveObject(context,
                    "request_token_temp.dat", requestToken);
            DebugLog.verbose("res = " + res);
            DebugLog.verbose("isExists = " +
                    FileStorage.exists("request_token_temp.dat", context));
            if (url != null) {
                // lang is joined with & when the URL already has a query, and with ? otherwise.
                if (url.indexOf("?") > 0) {
                    url += "&lang=ja";
                } else {
                    url += "?lang=ja";
                }
            }
            return url;
        } catch (TwitterException e) {
            DebugLog.logException(e);
            error = e;
        }
        // Reached only after a TwitterException, with error already set for onPostExecute.
        return null;
    }

}
