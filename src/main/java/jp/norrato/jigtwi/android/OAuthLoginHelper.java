/*
 * Finishes an OAuth login and reports login errors. completeOAuthLogin reads the verifier from the
 * callback Uri and reloads the request token saved earlier under request_token_temp.dat. It
 * exchanges the two for an access token and builds an initialized Account. showAuthErrorDialog
 * picks a localized message from the exception and shows it in a yes/no dialog.
 */
package jp.norrato.jigtwi.android;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.FileStorage;
import jp.norrato.jigtwi.android.util.ObjectStore;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.HttpResponseCode;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public final class OAuthLoginHelper {

    /**
     * Returns null on any failure; only a 503 TwitterException also shows the error dialog, with
     * no click listener, while other failures are just logged and left to the caller.
     */
    public static Account completeOAuthLogin(Context context, Uri uri) {
        String oAuthVerifier = uri.getQueryParameter("oauth_verifier");

        Account account = null;
        try {
            // accessTokenの取得
            ConfigurationBuilder builder = new ConfigurationBuilder();
            // API key id 1 is the same key RequestTokenTask uses to fetch the request token, and
            // is also recorded on the account.
            builder.setOAuthConsumerKey(TwitterHelper.getConsumerKey(context, 1));
            builder.setOAuthConsumerSecret(TwitterHelper.getConsumerSecret(context, 1));
            Configuration conf = builder.build();
            OAuthAuthorization oauth = new OAuthAuthorization(conf);

            // アカウントデータ作成
            account = new Account();
            // APIキーID
            account.setApiKeyId(1);

            DebugLog.verbose("isExists = " +
                    FileStorage.exists("request_token_temp.dat", context));

            // The token is read back under the same file name it was saved with; the cast expects
            // the stored object to be a RequestToken.
            RequestToken requestToken =
                (RequestToken)ObjectStore.loadObject(context, "request_token_temp.dat");
            AccessToken accessToken =
                oauth.getOAuthAccessToken(requestToken, oAuthVerifier);

            account.setAccessToken(accessToken.getToken());
            account.setAccessTokenSecret(accessToken.getTokenSecret());

            // Both Twitter clients are set up from the new tokens before refresh is called on the
            // account.
            account.initTwitter(context);
            account.initTwitterNoRetweets(context);
            account.refresh();
        } catch (Exception e) {
            DebugLog.logException(e);
            if (e instanceof TwitterException) {
                TwitterException te = (TwitterException)e;
                if (te.getStatusCode() == HttpResponseCode.SERVICE_UNAVAILABLE) {
                    showAuthErrorDialog(context, te, null);
                }
            }
            // A partly built account is dropped, so callers get either null or an account that
            // passed every step above.
            account = null;
        }
        return account;
    }

    public static AppDialog showAuthErrorDialog(Context context,
            TwitterException e, View.OnClickListener clickListener) {
        String msg;
        // A null exception takes the generic branch; 503 gets the server-down text, anything else
        // the authorization-URL error text plus a detail line when the message contains the
        // authentication-challenge phrase, then a retry line.
        if (e != null && e.getStatusCode() == HttpResponseCode.SERVICE_UNAVAILABLE) {
            // サービス停止中
            msg = context.getString(R.string.dialog_message_error_login_server_down);
        } else {
            // その他エラー
            msg = context.getString(R.string.dialog_message_error_login_get_authorization_url);
            if (TwitterHelper.hasMessage(e, "Received authentication challenge")) {
                msg += context.getString(R.string.dialog_message_error_login_get_authorization_url_detail);
            }
            msg += context.getString(R.string.dialog_message_error_login_get_authorization_url_retry);
        }

        // The dialog is returned already shown so the caller can keep or dismiss it; clickListener
        // may be null, as completeOAuthLogin passes.
        AppDialog dialog = DialogFactory.newYesNoDialog(context, context.getString(R.string.dialog_title_error), msg, clickListener);
        dialog.show();
        return dialog;
    }

}
