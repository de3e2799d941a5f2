package jp.norrato.jigtwi.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.ShareIntentUtil;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;

import twitter4j.TwitterException;

/**
 * 起動時のアクティビティ。共有やツイートURLを保存し、
 * アカウントがあればタブ画面を開き、無ければ初回ログインを行う。
 */
public class LoginActivity extends Activity {

    /**
     * Shared by the sign-in error dialogs. The dialog's listener dismisses whatever this holds.
     */
    AppDialog alertDialog;

    /**
     * The share is stored before anything else, so TabViewActivity.onStart finds it whether the
     * tab screen opens now or after the first sign-in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.verboseMark();
        super.onCreate(savedInstanceState);
        // 共有されたテキスト・画像・ツイートURLを保存する
        ShareIntentUtil.storeShareIntent(this, getIntent());
        if (Account.loadAccounts(getApplicationContext()).size() > 0) {
            // タブ画面を開く
            startActivity(new Intent(LoginActivity.this, TabViewActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.login);
        // ログインボタンのイベント
        ((Button) findViewById(R.id.login_button)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAuthUrl();
            }
        });
    }

    /**
     * Coming back here with an account stored means the sign-in went on to the tab screen and
     * that screen was left, so this screen closes too.
     */
    @Override
    protected void onRestart() {
        DebugLog.verboseMark();
        super.onRestart();
        if (Account.loadAccounts(getApplicationContext()).size() > 0) {
            finish();
        }
    }

    /**
     * Opens the authorization page in the browser. Its callback URL leads to SelectAccountActivity,
     * which stores the account and opens the tab screen. A failure shows the error dialog, and YES
     * retries.
     */
    final void requestAuthUrl() {
        String callbackUrl = "http://oauth.example/oauth_finish.php";
        new RequestTokenTask(getApplicationContext(), callbackUrl, new AuthCallback() {
            @Override
            public void onError(TwitterException exception) {
                alertDialog = OAuthLoginHelper.showAuthErrorDialog(LoginActivity.this, exception, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag().equals(DialogButton.YES.toString())) {
                            requestAuthUrl();
                        }
                        alertDialog.dismiss();
                    }
                });
            }

            @Override
            public void onAuthorizationUrl(String authUrl) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
            }
        }, true).execute();
    }
}
