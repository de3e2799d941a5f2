/*
 * Lists up to five stored Twitter accounts and lets the user switch the current one, log one out,
 * or add one through an OAuth flow in the browser, then hands control to the tab screen. onStart
 * wires the buttons, rebuilds the list and silently prefetches an authorization URL. The add
 * button reuses that URL if it is under a minute old and otherwise requests a new one. The
 * browser's return arrives as an intent with a data URI, and onNewIntent (also run from onCreate
 * for the launch intent) turns it into a saved account before opening the tabs. The fields
 * authUrl, authException and authStartTime carry the prefetch result from requestAuthUrl's
 * callbacks to the add button.
 */
package jp.norrato.jigtwi.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadManager;
import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;
import jp.norrato.jigtwi.android.pref.JigtwiPreferenceActivity;
import jp.norrato.jigtwi.android.pref.VolumeKeyAction;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.ShareIntentUtil;
import jp.norrato.jigtwi.android.util.SpanUtil;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

import twitter4j.TwitterException;

/**
 * アカウントの選択・追加・ログアウトを行うためのアクティビティ
 */
public class SelectAccountActivity extends Activity {

    /**
     * Confirmation dialog for the logout currently being asked about; it is replaced each time a
     * row's delete button is tapped.
     */
    protected AppDialog logoutDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.verboseMark();
        super.onCreate(savedInstanceState);
        // メインスレッド内で通信を許可する
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll().build());
        // ハードウェアアクセラレーションを有効にする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The hardware acceleration flag is set on this window only on API 11 and later, where
            // the flag exists.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setContentView(R.layout.select_account);
        // 起動時のIntentで認証のコールバックを受けた場合も、onNewIntentと同じ処理を行う
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        DebugLog.verboseMark();
        super.onDestroy();
    }
    /**
     * Time in milliseconds when the last authorization URL arrived; the add button treats that URL
     * as usable for 60 000 ms after this time.
     */
    long authStartTime;
    /**
     * Error from a silent prefetch, kept so the add button can report it later; it is cleared
     * whenever it is reported.
     */
    TwitterException authException;
    /**
     * Prefetched authorization URL, or null when none is pending; it is cleared once opened or
     * expired, so each URL is opened at most once.
     */
    String authUrl = null;

    @Override
    protected void onStart() {
        DebugLog.verboseMark();
        super.onStart();
        // Paired with ActivityLifecycleHook.onActivityStop in onStop.
        ActivityLifecycleHook.onActivityStart(this);
        ((Button) findViewById(R.id.select_account_back_button)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With pending share data, this button discards it and sends the app to the
                // background through exitApp; otherwise it returns to the tab screen.
                if (ShareIntentUtil.hasShareData(SelectAccountActivity.this)) {
                    ShareIntentUtil.clearShareData(SelectAccountActivity.this);
                    exitApp();
                } else {
                    returnToTabs();
                }
            }
        });
        // アカウント一覧の初期化
        refreshAccountList();
        // テキストの初期化
        Resources res = getResources();
        {
            final TextView message1View = ((TextView) findViewById(R.id.select_acccount_message_1));
            String text = res.getString(R.string.select_account_message_1);
            String linkText = res.getString(R.string.select_account_message_1_link);
            SpannableString ss = new SpannableString(text);
            // Only the part of the message that matches the link string becomes clickable; if
            // indexOf returns -1, the message is shown as plain text with no link.
            int start = text.indexOf(linkText);
            if (start >= 0) {
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        message1View.setBackgroundColor(0xf6f6f6);
                        // 個人設定画面を開く
                        Intent intent = new Intent(SelectAccountActivity.this,
                                JigtwiPreferenceActivity.class);
                        // The preference screen receives this activity's name under "onFinish",
                        // and this activity finishes so it is not left on the back stack behind
                        // that screen.
                        intent.putExtra("onFinish", "SelectAccountActivity");
                        startActivity(intent);
                        finish();
                    }
                }, start, start + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            message1View.setText(ss);
            // LinkMovementMethod routes touches to the ClickableSpan; without it the span is drawn
            // but taps do nothing.
            message1View.setMovementMethod(LinkMovementMethod.getInstance());
        }
        {
            final TextView message2View = ((TextView) findViewById(R.id.select_acccount_message_2));
            String text = res.getString(R.string.select_account_message_2);
            String linkText = res.getString(R.string.select_account_message_2_link);
            SpannableString ss = new SpannableString(text);
            // Built the same way as message 1, but here the link opens the Twitter mobile site in
            // a browser.
            int start = text.indexOf(linkText);
            if (start >= 0) {
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        message2View.setBackgroundColor(0xf6f6f6);
                        // Twitterのモバイル版のホームを開く
                        Uri uri = Uri.parse("http://mobile.twitter.com/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // FLAG_ACTIVITY_NEW_TASK starts the browser in its own task rather than on
                        // top of this activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }, start, start + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            message2View.setText(ss);
            message2View.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // アカウント追加ボタンのイベント
        ((Button) findViewById(R.id.select_account_add_button)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // アカウント作成数の上限チェック
                int accountCount = Account.countAccounts(getApplicationContext(), "");
                // The limit of 5 equals the five rows built in refreshAccountList; reaching it
                // shows an error and starts no authorization.
                if (accountCount == 5) {
                    alertDialog = DialogFactory.newErrorDialog(SelectAccountActivity.this, getString(R.string.dialog_message_error_account_max), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    return;
                }
                // 事前に認証URLを取得済みの場合はそれを使う
                if (authUrl != null) {
                    // sa is one minute in milliseconds, 60 000. A URL fetched at 10 000 is still
                    // opened at 69 999, because 70 000 > 69 999, but is dropped at 70 000.
                    long sa = 1000 * 60;
                    if (authStartTime + sa > System.currentTimeMillis()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
                        startActivity(intent);
                        // Both fields are cleared after opening, so the next tap requests a new
                        // URL instead of opening this one again.
                        authUrl = null;
                        authException = null;
                        return;
                    } else {
                        // 一定時間内に使わなかった場合は捨てる
                        authUrl = null;
                        authException = null;
                    }
                } else if (authException != null) {
                    // A stored error from the silent prefetch is reported now, and choosing YES
                    // retries with a visible request. The fields are cleared so the same error is
                    // reported only once.
                    alertDialog = OAuthLoginHelper.showAuthErrorDialog(SelectAccountActivity.this, authException, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag().equals(DialogButton.YES.toString())) {
                                requestAuthUrl(false);
                            }
                            alertDialog.dismiss();
                        }
                    });
                    authUrl = null;
                    authException = null;
                    return;
                }
                // アクセストークン＆シークレットを取得開始
                requestAuthUrl(false);
            }
        });
        // A silent prefetch runs on each start, so a later tap on the add button can open the
        // browser without waiting; the result lands in authUrl or authException.
        requestAuthUrl(true);
    }

    /**
     * 認証URLを生成する
     */
    protected final void requestAuthUrl(final boolean silent) {
        // silent decides where the outcome goes: true stores the URL or the error in the fields
        // for the add button, false opens the browser or shows the error dialog at once.
        Context context = getApplicationContext();
        String callbackUrl = "http://oauth.example/oauth_finish.php";
        RequestTokenTask requestTokenTask = new RequestTokenTask(context, callbackUrl,
                new AuthCallback() {

                    @Override
                    public void onError(TwitterException exception) {
                        // On a visible request the error dialog offers a retry (YES makes another
                        // visible request) and the fields are reset; on a silent request only the
                        // exception is kept, for the add button.
                        if (!silent) {
                            alertDialog = OAuthLoginHelper.showAuthErrorDialog(SelectAccountActivity.this, exception, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (v.getTag().equals(DialogButton.YES.toString())) {
                                        requestAuthUrl(false);
                                    }
                                    alertDialog.dismiss();
                                }
                            });
                            authUrl = null;
                            authException = null;
                        } else {
                            authException = exception;
                        }
                    }

                    @Override
                    public void onAuthorizationUrl(String authorizationUrl) {
                        // The time is recorded on every request, but a visible request opens and
                        // clears the URL at once, so only a silent fetch leaves a reusable URL.
                        authUrl = authorizationUrl;
                        authStartTime = System.currentTimeMillis();
                        if (!silent) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
                            startActivity(intent);
                            authUrl = null;
                            authException = null;
                        }
                    }
                }, true);
        requestTokenTask.execute();
    }

    @Override
    protected void onStop() {
        DebugLog.verboseMark();
        super.onStop();
        ActivityLifecycleHook.onActivityStop(this);
    }

    @Override
    protected void onResume() {
        DebugLog.verboseMark();
        super.onResume();
    }

    @Override
    protected void onPause() {
        DebugLog.verboseMark();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.verbose(intent);
        super.onNewIntent(intent);
        // 既にアクティビティが開始済みの場合は、ここでIntentが渡される
        // データの指定がない場合は、ここでリターンする
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        DebugLog.verbose(uri.toString());
        // ここからTwitterAuthの続きでアカウント作成処理が始まる
        Account account = OAuthLoginHelper.completeOAuthLogin(getApplicationContext(), uri);
        DebugLog.verbose(account);
        // A null account means the callback URI did not produce a login, and the screen stays as
        // it is.
        if (account == null) {
            return;
        }
        // An account that is already stored is rejected with an error dialog and is not saved a
        // second time.
        if (account.isStored(getApplicationContext())) {
            alertDialog = DialogFactory.newErrorDialog(SelectAccountActivity.this, getString(R.string.dialog_message_error_duplicate_account), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }
        account.saveAccount(getApplicationContext());//アカウント情報を保存 
        List<Account> accounts = Account.loadAccounts(getApplicationContext());//アカウント一覧を取得
        // With three accounts loaded after the save, the current index becomes 3 - 1 = 2, the last
        // entry.
        Account.setCurrentAccountIndex(accounts.size() - 1);//新しく保存したアカウントをセット
        // The index above is only set in memory; this call saves it.
        Account.saveCurrentAccountIndex(getApplicationContext());
        // 個人設定画面の基本設定をコピーする
        if (accounts.size() > 1) {
            Account masterAccount = accounts.get(0);// マスターアカウントの設定値を読み込む
            SharedPreferences masterPref = masterAccount.getPreferences(getApplicationContext());
            SharedPreferences newPref = account.getPreferences(getApplicationContext());
            // ボリュームキー
            String volKeyAction = masterPref.getString("preference_volume_key_action", VolumeKeyAction.NOTHING.name());
            // commit() writes synchronously, so the setting is in place before the tab screen
            // opens.
            newPref.edit().putString("preference_volume_key_action", volKeyAction).commit();
        }
        // isFirst=true marks this tab screen launch as following a newly added account.
        openTabView(true);
    }

    /**
     * アカウントリストを更新する
     */
    final void refreshAccountList() {
        // Rows are fixed views looked up as R.id.select_account_item_1 + i, so the five row IDs
        // must be consecutive. Row i shows account i, rows past the end of the list are hidden,
        // and accounts beyond the fifth are not shown.
        final List<Account> list = Account.loadAccounts(getApplicationContext());
        int currentIndex = Account.getCurrentAccountIndex();
        Resources res = getResources();
        // アカウントごとの項目を生成
        for (int i = 0; i < 5; i++) {
            final int index = i;
            final View item = findViewById(R.id.select_account_item_1 + i);
            if (i >= list.size()) {
                item.setVisibility(View.GONE);
            } else {
                // 選択アイコン
                View selectedIcon = item.findViewById(R.id.select_account_item_selected);
                if (currentIndex == i) {
                    selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    selectedIcon.setVisibility(View.INVISIBLE);
                }
                // アカウント情報
                final Account account = list.get(i);
                String screenName = "@" + account.getScreenName();
                ((TextView) item.findViewById(R.id.select_account_item_screen_name_text)).setText(SpanUtil.bold(screenName));
                ((TextView) item.findViewById(R.id.select_account_item_name_text)).setText(account.getName());

                if (!account.isProtectedAccount()) {
                    item.findViewById(R.id.select_account_item_locked_icon).setVisibility(View.INVISIBLE);
                } else {
                    item.findViewById(R.id.select_account_item_locked_icon).setVisibility(View.VISIBLE);
                }
                //アイコン画像を設置
                final ImageView icon = (ImageView) item.findViewById(R.id.icon);
                final String iconUrl = account.getProfileImageUrl();
                // A cached icon is shown at once. Otherwise a placeholder is shown and a download
                // is queued, and its callback reads the cache again and keeps the placeholder if
                // the image is still missing.
                Bitmap bitmap = ImageCache.getImageCache(getApplicationContext(), account.getProfileImageUrl());
                icon.setTag(iconUrl);
                if (bitmap != null) {
                    icon.setImageBitmap(bitmap);
                } else {
                    icon.setImageResource(R.drawable.noimage);
                }
                if (bitmap == null) {
                    try {
                        ImageDownloadManager.enqueueSource(SelectAccountActivity.this, new ImageLoadCallback() {
                            @Override
                            public void onImageLoaded() {
                                Bitmap bitmap = ImageCache.getImageCache(getApplicationContext(), account.getProfileImageUrl());
                                if (bitmap != null) {
                                    icon.setImageBitmap(bitmap);
                                } else {
                                    icon.setImageResource(R.drawable.noimage);
                                }
                            }
                        }, iconUrl);
                    } catch (Exception e) {
                        // If queuing the download throws, the error icon replaces the placeholder.
                        icon.setImageResource(R.drawable.error_icon);
                    }

                }
                // メインエリアのクリックイベント(アカウント選択を行う)
                View mainArea = item.findViewById(R.id.select_account_item_left);
                // The switch is posted 50 ms later, so the progress dialog can be drawn before the
                // index is saved and the activity leaves for the tabs.
                mainArea.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 処理中ダイアログ表示開始
                        final ProgressDialog2 progress = new ProgressDialog2(
                                SelectAccountActivity.this, getResources().getString(
                                        R.string.now_account_change));
                        progress.prepare();
                        progress.show();
                        // インデックスの変更
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // index is the row position captured for this loop pass, which
                                // equals the account's position in the loaded list.
                                Account.setCurrentAccountIndex(index);
                                Account.saveCurrentAccountIndex(getApplicationContext());
                                if (progress != null) {
                                    progress.dismiss();
                                }
                                returnToTabs();
                            }
                        }, 50);
                    }
                });
                // 削除ボタンのクリックイベント(ログアウトダイアログを開く)
                final ImageView deleteButton = (ImageView) item.findViewById(R.id.select_account_item_delete);
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // account and list are captured from this refresh; after a deletion the
                        // rows are rebuilt, so each row gets fresh captures.
                        String title_final = getResources().getString(R.string.menu_logout_confirm, account.getScreenName());
                        logoutDialog = DialogFactory.newConfirmDialog(SelectAccountActivity.this, title_final, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getTag().equals(DialogButton.YES.toString())) {
                                    Account.deleteAccount(SelectAccountActivity.this, account);
                                    // A list size of 1 means the deleted account was the only one,
                                    // so the first-registration LoginActivity replaces this
                                    // screen. Otherwise the rows are rebuilt from storage and the
                                    // freed row is hidden.
                                    if (list.size() == 1) {
                                        // 初回アカウント登録画面を開く
                                        Intent intent_2 = new Intent(SelectAccountActivity.this, LoginActivity.class);
                                        startActivity(intent_2);
                                        finish();
                                    } else {
                                        refreshAccountList();
                                    }
                                }
                            }
                        });
                        logoutDialog.show();
                    }
                });
                // 背景の設定 | パディングの設定
                if (i == list.size() - 1) {//末尾項目の場合
                    // Only the last visible row gets the rounded bottom backgrounds, including a
                    // background on the row itself; the other rows get the middle style on their
                    // two areas only.
                    item.setBackgroundResource(R.drawable.simple_list_bottom);
                    mainArea.setBackgroundResource(R.drawable.simple_list_bottom_left_item_selector);
                    deleteButton.setBackgroundResource(R.drawable.simple_list_bottom_right_item_selector);
                } else {//末尾項目でない場合
                    mainArea.setBackgroundResource(R.drawable.simple_list_middle_item_selector);
                    deleteButton.setBackgroundResource(R.drawable.simple_list_middle_item_selector);
                }
                // Padding is set after the backgrounds because setting a background can replace a
                // view's padding with the drawable's own.
                int padding_left = (int) res.getDimensionPixelSize(R.dimen.simple_list_item_padding_left);
                int padding_top = (int) res.getDimensionPixelSize(R.dimen.simple_list_item_padding_top);
                int padding_right = (int) res.getDimensionPixelSize(R.dimen.simple_list_item_padding_right);
                int padding_bottom = (int) res.getDimensionPixelSize(R.dimen.simple_list_item_padding_bottom);
                deleteButton.setPadding(padding_left, padding_top, padding_right, padding_bottom);
                item.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * 戻るボタンの処理を行う。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back acts, and returning true consumes it. With share data pending
        // it exits the way the back button does; otherwise it opens the tab screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (ShareIntentUtil.hasShareData(this)) {
                ShareIntentUtil.clearShareData(this);
                exitApp();
            } else {
                openTabView(false);
            }
            return true;
        } else {
            try {
                // Exceptions from normal dispatch are caught, and the event is reported as
                // unhandled (false).
                return super.dispatchKeyEvent(event);
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Opens the tab screen as an ordinary return, without the isFirst extra.
     */
    public final void returnToTabs() {
        openTabView(false);
    }

    /**
     * Starts TabViewActivity and finishes this activity so it is not left behind. Only the
     * new-account path in onNewIntent passes true, which adds the "isFirst" extra.
     */
    private void openTabView(boolean isFirst) {
        // タブ画面を開く
        Intent intent = new Intent(SelectAccountActivity.this, TabViewActivity.class);
        if (isFirst) {
            intent.putExtra("isFirst", true);
        }
        startActivity(intent);
        finish();
    }

    public final void exitApp() {
        finish();
        // After finishing, the task of the running tab activity, if there is one, is moved to the
        // back, so the app leaves the foreground instead of showing the tabs.
        TabViewHost tabViewActivity = TabViewActivity.getInstance();
        if (tabViewActivity != null) {// タブ画面のタスクをバックグラウンドに送る
            tabViewActivity.moveTaskToBack(true);
        }
    }
    /**
     * The most recent error or authorization dialog; it is kept in a field so its click listener
     * can dismiss the same instance.
     */
    AppDialog alertDialog;
}
