/*
 * Builds the menu shown as a transparent, untitled dialog over the tab view and wires its eight
 * buttons: settings, invite, about, inquiry, premium, logout, account and shutdown. Most handlers
 * open another screen or dialog and then dismiss the menu, and each dismissal passes through the
 * overridden dismiss, which resets the footer button when the context is a TabViewActivity.
 * Tweet-composing paths go through the TabViewHost: when it reports isActive a confirmation
 * appears first, and the new TweetSendingDialog is registered with setDialog before it is shown.
 * Logout deletes the account, reloads the list and either returns to login or clears caches.
 */
package jp.norrato.jigtwi.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.List;

import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.compose.TweetType;
import jp.norrato.jigtwi.android.version.VersionCheckTask;
import jp.norrato.jigtwi.android.payment.PaymentManager;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.pref.JigtwiPreferenceActivity;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.AppInfo;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;

/**
 * メニューボタン押下時に表示されるダイアログです。
 */
public final class MenuDialog extends Dialog {
    /**
     * Tested with instanceof TabViewActivity in several handlers, but the invite and inquiry
     * confirmation paths cast it directly, so those paths require a TabViewActivity.
     */
    Context context;
    /**
     * The account the menu acts on: tweets are composed as this account and logout deletes it.
     */
    Account account;
    /**
     * Supplies isActive for the confirmation check, receives each new tweet dialog through
     * setDialog, and has its cache cleared by the logout and account buttons.
     */
    TabViewHost tabController;

    // Button
    private Button
    menuSettingButton, menuInviteButton, menuAboutButton, menuReferenceButton,
    menuPaymentButton, menuLogoutButton, menuAccountButton, menuShutdownButton;

    // Dialog
    protected AppDialog aboutDialog, referenceDialog, logoutDialog;
    /**
     * Shared by the invite, inquiry-tweet and shutdown flows; each overwrites it before showing,
     * and their listeners read the field when clicked, so they act on whichever confirmation was
     * created last.
     */
    AppDialog confirmDialog;

    /**
     * requestWindowFeature has to run before setContentView because Android rejects window feature
     * requests once content has been added; every findViewById below depends on dialog_menu having
     * been set.
     */
    public MenuDialog(final Context context, final Account account, final TabViewHost tabController) {
        super(context, R.style.transparent_dialog);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.account = account;
        this.tabController = tabController;

        this.setContentView(R.layout.dialog_menu);

        // キャンセルできる設定
        this.setCanceledOnTouchOutside(true);

        menuSettingButton = (Button)this.findViewById(R.id.menu_setting_button);
        menuSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings screen opens only from a TabViewActivity; from any other context
                // the click just closes the menu.
                if (context instanceof TabViewActivity) {
                    TabViewActivity tabViewActivity = (TabViewActivity)context;
                    // 設定画面へのIntentを启动
                    Intent intent = new Intent(tabViewActivity, JigtwiPreferenceActivity.class);
                    tabViewActivity.startActivity(intent);
                }
                MenuDialog.this.dismiss();
            }
        });

        menuInviteButton = (Button)this.findViewById(R.id.menu_invite_button);
        menuInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an active host dialog the tweet dialog waits for confirmation, and
                // returning here leaves the menu open behind the confirmation until YES is chosen.
                if (tabController.isActive()) {
                    // アクティブなSelectDialogが存在する場合、確認を出す
                    confirmDialog = ((TabViewActivity)context).showConfirmDialog(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Object tag = view.getTag();
                                    // On YES the progress indicator is shown and the tweet dialog
                                    // is created, registered and opened; the confirmation itself
                                    // is dismissed after either choice.
                                    if (tag.equals(DialogButton.YES.toString())) {
                                        tabController.showProgress();

                                        TweetSendingDialog sendDialog = createTweetDialog();
                                        tabController.setDialog(sendDialog);
                                        //ツイートの入力ダイアログを開く
                                        sendDialog.show();
                                        MenuDialog.this.dismiss();
                                    }
                                    confirmDialog.dismiss();
                                }
                            });
                    confirmDialog.show();
                    return;
                }

                // No active host dialog, so the tweet dialog opens at once, registered with the
                // host before it is shown.
                TweetSendingDialog sendDialog = createTweetDialog();
                tabController.setDialog(sendDialog);
                //ツイートの入力ダイアログを開く
                sendDialog.show();
                MenuDialog.this.dismiss();
            }

            // Prefills a leading space, the localized invite text and a fixed link, and marks the
            // tweet as TweetType.TWEET_URL.
            final TweetSendingDialog createTweetDialog() {
                String text = " " +
                        context.getString(R.string.invite_tweet) +
                        " http://app.example/?p=1002";
                return new TweetSendingDialog(context, tabController, account, text, TweetType.TWEET_URL);
            }
        });

        menuAboutButton = (Button)this.findViewById(R.id.menu_about_jigtwi_button);
        menuAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The about text is the localized about message with the version name filled in,
                // then a blank line, the update-info title and the update-info body on separate
                // lines.
                Resources r = context.getResources();
                String title = r.getString(R.string.menu_about_title);
                String versionName = AppInfo.getVersionName(context);
                String message = r.getString(R.string.menu_about_message, versionName);

                message += "\n\n" +
                        r.getString(R.string.tabview_update_info_title) + "\n" +
                        r.getString(R.string.tabview_update_info);

                aboutDialog = DialogFactory.newSettingsDialog(context, title, message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Buttons are told apart by comparing the view tag with a
                                // DialogButton name; the try covers every branch, so a link no app
                                // can open is only logged and the about dialog stays up, since
                                // only CLOSE dismisses it.
                                try {
                                    Object tag = view.getTag();
                                    if (tag.equals(DialogButton.JIGTWI_VER_UP.toString())) {
                                        // アップデートボタン
                                        String pkgName = context.getPackageName();
                                        // Opens the store page for this app's own package through
                                        // a market: URI.
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + pkgName));
                                        context.startActivity(intent);
                                    } else if (tag.equals(DialogButton.JIGTWI_VER_CHECK.toString())) {
                                        // The version check starts only when a network is
                                        // available and is handed this menu as well as the
                                        // context.
                                        if (AppInfo.isNetworkAvailable(context)) {
                                            new VersionCheckTask(context, MenuDialog.this).execute();
                                        }
                                    } else if (tag.equals(DialogButton.JIGTWI_TERMS.toString())) {
                                        // The terms, privacy and license buttons each open a fixed
                                        // web page through an ACTION_VIEW intent.
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://docs.company.example/app/terms.html"));
                                        context.startActivity(intent);
                                    } else if (tag.equals(DialogButton.JIGTWI_PRIVACY.toString())) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://docs.company.example/sp/privacy.html"));
                                        context.startActivity(intent);
                                    } else if (tag.equals(DialogButton.LICENSE.toString())) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://app.example/sp/license.html"));
                                        context.startActivity(intent);
                                    } else if (tag.equals(DialogButton.CLOSE.toString())) {
                                        aboutDialog.dismiss();
                                    }
                                } catch (ActivityNotFoundException e) {
                                    DebugLog.logException(e);
                                }
                            }
                        });

                // The about dialog is its own window, so it stays on screen after the menu is
                // dismissed right after it.
                aboutDialog.show();
                MenuDialog.this.dismiss();
            }
        });

        // お問い合わせ
        menuReferenceButton = (Button)this.findViewById(R.id.menu_reference_button);
        menuReferenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inquiry dialog offers a tweet prefilled with a fixed mention or a web
                // inquiry form; its tweet branch repeats the invite flow, confirmation included.
                referenceDialog = DialogFactory.newInquiryDialog(MenuDialog.this.getContext(),
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        if (tag.equals(DialogButton.TWEET.toString())) {
                            if (tabController.isActive()) {
                                // アクティブなSelectDialogが存在する場合、確認を出す
                                confirmDialog = ((TabViewActivity)context).showConfirmDialog(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Object tag = view.getTag();
                                                if (tag.equals(DialogButton.YES.toString())) {
                                                    tabController.showProgress();

                                                    TweetSendingDialog sendDialog = createNewTweetDialog();
                                                    tabController.setDialog(sendDialog);
                                                    //ツイートの入力ダイアログを開く
                                                    sendDialog.show();
                                                    MenuDialog.this.dismiss();
                                                }
                                                confirmDialog.dismiss();
                                            }
                                        });
                                confirmDialog.show();
                                return;
                            }

                            TweetSendingDialog sendDialog = createNewTweetDialog();
                            tabController.setDialog(sendDialog);
                            //ツイートの入力ダイアログを開く
                            sendDialog.show();
                            MenuDialog.this.dismiss();
                        } else if (tag.equals(DialogButton.MAIL.toString())) {
                            // The mail button opens a web inquiry form through ACTION_VIEW rather
                            // than a mail app; if nothing can open it, the error is logged.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://secure.company.example/support/inquiry/index.html?service=651"));
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                DebugLog.logException(e);
                            }
                        }
                    }

                    // Unlike the invite tweet this one is TweetType.NEW, its text a fixed mention
                    // followed by a space.
                    final TweetSendingDialog createNewTweetDialog() {
                        return new TweetSendingDialog(context, tabController, account, "@sample_support ", TweetType.NEW);
                    }
                });
                referenceDialog.show();
                MenuDialog.this.dismiss();
            }
        });

        // プレミアム
        menuPaymentButton = (Button)this.findViewById(R.id.menu_payment_button);
        menuPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Purchase handling is left to PaymentManager; the menu only passes its context
                // and closes.
                PaymentManager.showDialog(context);
                MenuDialog.this.dismiss();
            }
        });

        // ログアウト
        menuLogoutButton = (Button)this.findViewById(R.id.menu_logout_button);
        menuLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation names the account being logged out by filling its screen name
                // into the localized message.
                String screenName = account.getScreenName();
                String msg = MenuDialog.this.getContext().getResources()
                        .getString(R.string.menu_logout_confirm, screenName);

                // ログアウト確認
                logoutDialog = DialogFactory.newConfirmDialog(MenuDialog.this.getContext(), msg,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The menu stays open while this confirmation shows; only YES
                                // closes it, and other buttons do nothing in this listener.
                                Object tag = view.getTag();
                                if (tag.equals(DialogButton.YES.toString())) {
                                    // アカウント削除を保存
                                    Account.deleteAccount(context, account);
                                    // The list is loaded after the deletion, so its size counts
                                    // the remaining accounts; zero means the last one was just
                                    // removed.
                                    List<Account> accounts = Account.loadAccounts(context);
                                    if (accounts.size() == 0) {
                                        // アカウントが無くなった

                                        // アカウント追加に飛ばす
                                        Intent intent = new Intent(context, LoginActivity.class);
                                        // Login is launched before the tab activity finishes, so
                                        // it has already been started when this one closes.
                                        try {
                                            context.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            DebugLog.logException(e);
                                        }

                                        // アカウントのTimelineキャッシュなどを削除して終了
                                        if (context instanceof TabViewActivity) {
                                            TabViewActivity tabViewActivity = (TabViewActivity)context;
                                            tabViewActivity.loadAccounts();
                                            tabViewActivity.removeTimelineCache(account);
                                            tabViewActivity.finish();
                                        }
                                    } else {
                                        // アカウントが残っている場合
                                        // アカウントのTimelineキャッシュなどを削除してキャッシュをクリア
                                        if (context instanceof TabViewActivity) {
                                            TabViewActivity tabViewActivity = (TabViewActivity)context;
                                            tabViewActivity.loadAccounts();
                                            tabViewActivity.removeTimelineCache(account);
                                        }
                                        // The host cache is cleared whatever the context type,
                                        // after the activity has reloaded its accounts.
                                        tabController.clearCache();
                                    }
                                    MenuDialog.this.dismiss();
                                }
                            }
                        });

                logoutDialog.show();
            }
        });

        // アカウント
        menuAccountButton = (Button)this.findViewById(R.id.menu_account_button);
        menuAccountButton.setOnClickListener(new View.OnClickListener() {

            // Only the host cache is cleared and the menu closed; this handler opens no other
            // screen.
            @Override
            public void onClick(View view) {
                // キャッシュをクリア
                tabController.clearCache();
                MenuDialog.this.dismiss();
            }
        });

        // 終了ボタン
        menuShutdownButton = (Button)this.findViewById(R.id.menu_shutdown_button);
        menuShutdownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // アクティビティを閉じる
                if (context instanceof TabViewActivity) {
                    // A true result from AppPreferences.isHideShutdownDialog() shows the
                    // confirmation; false finishes the activity at once.
                    if (AppPreferences.isHideShutdownDialog()) {
                        //確認ダイアログを表示
                        confirmDialog = DialogFactory.newOkCancelDialog(context,
                                context.getString(R.string.dialog_message_confirm_terminate),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The checkbox is looked up in the OK/Cancel dialog's
                                        // layout at click time, so its current state is read.
                                        CheckBox check = (CheckBox) confirmDialog.findViewById(
                                                R.id.hide_dialog_checkbox);
                                        Object tag = view.getTag();
                                        if (tag.equals(DialogButton.YES.toString())) {
                                            //チェックされている場合、次からダイアログを表示しない
                                            if (check.isChecked()) {
                                                //SharedPreferenceを書き換え
                                                String prefName = Long.toString(Account.getCurrentAccountId(context));
                                                // The preferences file is named after the current
                                                // account id in decimal, for example id 12345 gives
                                                // a file named "12345", so the choice is stored per
                                                // account.
                                                SharedPreferences preferences
                                                        = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = preferences.edit();
                                                // Writes false under
                                                // preference_hide_shutdown_dialog_key; commit writes
                                                // synchronously, before the activity is finished.
                                                editor.putBoolean("preference_hide_shutdown_dialog_key", false);
                                                editor.commit();
                                            }
                                            ((TabViewActivity) context).finish();
                                        }
                                        confirmDialog.dismiss();
                                    }
                                });
                        // After showing the confirmation, control falls through to dismiss the
                        // menu, leaving only the confirmation on screen.
                        confirmDialog.show();
                    } else {
                        //ダイアログを表示せず終了
                        ((TabViewActivity) context).finish();
                        MenuDialog.this.dismiss();
                        // Returning skips the shared dismiss at the end so the menu is not
                        // dismissed twice.
                        return;
                    }
                }
                // Reached after the confirmation is shown, or when the context is not a
                // TabViewActivity.
                MenuDialog.this.dismiss();
            }
        });

    }

    @Override
    public void dismiss() {
        // Every way of closing the menu, by its buttons or by keys, passes through here, so the
        // footer button is reset whenever the menu closes inside a TabViewActivity.
        if (context instanceof TabViewActivity) {
            // フッターボタンを未選択状態にする
            ((TabViewActivity) context).resetFooterButton();
        }
        super.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back and Menu both close the menu and return true to consume the key; other keys get
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU){
            this.dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        // Showing can throw BadTokenException when the owning activity's window is no longer
        // valid; it is logged and the menu is simply not shown.
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            DebugLog.logException(e);
        }
    }

}
