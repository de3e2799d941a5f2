/*
 * Shows a transparent splash while a user's profile is obtained, then hands the user to
 * ProfileDialog. The constructor uses the given User unless it is a DummyUser or an invalid
 * TimelineUser, then falls back to ProfileCache. LoadUserTask fetches from Twitter only when
 * neither source supplied a user, wraps the result in TimelineUser and caches it. When it
 * finishes, it either dismisses this dialog and opens ProfileDialog or reports through
 * LoadErrorCallback to showError.
 */
package jp.norrato.jigtwi.android.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.timeline.TimelineUser;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.DummyUser;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * プロフィール情報取得用スプラッシュダイアログ。
 */
public final class ProfileLoadingDialog extends Dialog {

    //------------------------------------------------------------------------------
    // フィールド
    //------------------------------------------------------------------------------

    /** コンテキスト。 */
    Context context;
    /** ユーザ情報。 */
    Account account;
    /** タブ表示用コントローラ。 */
    TabViewHost tabController;
    /** ユーザ情報を取得するタスク。 */
    AsyncTask<Void, Void, Void> loadTask;
    /** ユーザ情報。 */
    User user = null;
    /**
     * スクリーン名。
     */
    String screenName;
    /** 選択されたアイテムのポジション。 */
    int position;

    /** エラー時のダイアログ。 */
    AppDialog errorDialog;

    //------------------------------------------------------------------------------
    // コンストラクタ
    //------------------------------------------------------------------------------

    /**
     * コンストラクタ。
     * @param c              コンテキスト
     * @param controller     タブ表示
     * @param account        アカウント
     * @param position       番号
     * @param user           ユーザ
     */
    public ProfileLoadingDialog(Context c, TabViewHost controller, Account account, int position, User user) {
        super(c, R.style.transparent_dialog_progress);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 引数を保持。
        this.context = c;
        this.account = account;
        this.tabController = controller;
        this.user = user;
        // The screen name is taken from the given user before that user may be discarded, so it
        // remains available for the cache lookup and the fetch.
        this.screenName = user.getScreenName();
        this.position = position;

        // ダミーのユーザ情報や無効なユーザ情報は使用しない。
        if (user instanceof DummyUser) {
            this.user = null;
        } else if (user instanceof TimelineUser) {
            TimelineUser timelineUser = (TimelineUser)user;
            if (!timelineUser.isValid()) {
                this.user = null;
            }
        }

        // キャッシュから取得する。
        if (this.user == null) {
            this.user = ProfileCache.getCachedUser(this.screenName);
        }

        // The splash layout and tap-outside cancel are set only when a fetch will be needed; with
        // a usable user the task does no network work.
        if (this.user == null) {
            // 情報を取得中は以下の画面を表示しておく。
            setContentView(R.layout.dialog_pre);
            setCanceledOnTouchOutside(true);
        }

        // ユーザ情報を取得する。
        LoadErrorCallback callback = new LoadErrorCallback(this);
        // The task runs in every case, because its onPostExecute is what opens ProfileDialog even
        // when the user is already known.
        loadTask = new LoadUserTask(this, callback);
        loadTask.execute();
        
        // キャンセル時の処理も定義しておく。
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (loadTask != null) {
                    // cancel(false) does not interrupt a running request, but a cancelled
                    // AsyncTask calls onCancelled instead of onPostExecute, so neither
                    // ProfileDialog nor an error dialog appears afterwards.
                    loadTask.cancel(false);
                }
            }
        });
    }

    /**
     * ユーザ情報取得時のコールバック。
     */
    static final class LoadErrorCallback implements TwitterErrorListener {
        final ProfileLoadingDialog dialog;
        LoadErrorCallback(ProfileLoadingDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onError(TwitterException e) {
            dialog.showError(e);
        }
    }

    /**
     * ユーザ情報取得タスク。
     */
    static final class LoadUserTask extends AsyncTask<Void, Void, Void> {
        final ProfileLoadingDialog dialog;
        final TwitterErrorListener callback;

        /** エラーが発生した場合は、その情報。 */
        TwitterException error;

        LoadUserTask(ProfileLoadingDialog dialog, TwitterErrorListener callback) {
            this.dialog = dialog;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadUser();
        }

        /**
        * ユーザ情報を取得する（バックグランド）。
        * ユーザ情報のフィールドに取得した情報を書き込む。
        * @return はnull固定。
        */
        private Void loadUser() {
            // dialog.user is written here on the background thread and read in onPostExecute on
            // the UI thread after the task finishes.
            if (dialog.user == null) {
                try {
                    dialog.user = dialog.account.getTwitter().showUser(dialog.screenName);
                    dialog.user = new TimelineUser(dialog.user);

                    // キャッシュを更新する。
                    ProfileCache.cacheUser(dialog.user);
                } catch (TwitterException e) {
                    // A TwitterException is kept for onPostExecute; any other exception is only
                    // logged, which leaves both user and error null.
                    this.error = e;
                    DebugLog.logException(e);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Success needs both a user and no recorded error. Otherwise the error, which is null
            // after a non-Twitter exception, goes to the callback.
            if (dialog.user != null && error == null) {
                dialog.dismiss();
                new ProfileDialog(dialog.context, dialog.tabController, dialog.account, dialog.position, dialog.user).show();
            } else {
                callback.onError(error);
            }
        }
    }

    /**
     * アラートダイアログのOKボタンの処理を定義する。
     */
    static final class ErrorDialogOkListener implements View.OnClickListener {
        final ProfileLoadingDialog dialog;
        ErrorDialogOkListener(ProfileLoadingDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.errorDialog.dismiss();
        }
    }

    //------------------------------------------------------------------------------
    // その他
    //------------------------------------------------------------------------------

    /**
     * エラー画面を表示する。
     * @param e  例外
     */
    public final void showError(TwitterException e) {
        String message = context.getString(R.string.dialog_profile_errror);
        // Appends a reason when the exception text mentions a suspension or a missing user; any
        // other error gets only the generic text. This dialog dismisses itself after the error
        // dialog is shown.
        if (TwitterHelper.hasMessage(e, "been suspended")) {
            message = message + context.getString(R.string.dialog_profile_errror_suspended);
        } else if (TwitterHelper.hasMessage(e, "Not found") ||
                   TwitterHelper.hasMessage(e, "does not exists")) {
            message = message + context.getString(R.string.dialog_profile_errror_not_found);
        }
        if (message != null) {
            ErrorDialogOkListener listener = new ErrorDialogOkListener(this);
            errorDialog = DialogFactory.newErrorDialog(context, message, listener);
            errorDialog.show();
        }
        this.dismiss();
    }

    /**
     * 表示する。
     */
    @Override
    public final void show() {
        try {
            // BadTokenException arises when the window's owner is no longer valid, for example
            // after the activity has finished; here it is logged rather than allowed to crash.
            super.show();
        } catch (WindowManager.BadTokenException e) {
            DebugLog.logException(e);
        }
    }
}
