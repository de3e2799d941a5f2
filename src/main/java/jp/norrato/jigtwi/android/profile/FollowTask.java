/*
 * Toggles following of the profile's user in the background and then redraws the dialog.
 * toggleFriendship unfollows or follows depending on the current relationship, updates the flags
 * in place, and returns the user, or null when the call throws. onPostExecute reports a failure
 * through the callback. For a protected user who was just followed, it calls the callback with
 * null, which FollowCallback shows as a sent follow request.
 */
package jp.norrato.jigtwi.android.profile;

import android.os.AsyncTask;

import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * フォローの切り替えタスク。
 */
final class FollowTask extends AsyncTask {
    /** ダイアログ。 */
    final ProfileDialog dialog;

    /** コールバック。 */
    private TwitterErrorListener callback;

    /** フォローを実行したか。 */
    private boolean friendshipChanged = false;

    /** 例外。 */
    private TwitterException error;

    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     */
    FollowTask(final ProfileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return this.toggleFriendship((TwitterErrorListener[]) params);
    }

    @Override
    protected void onPostExecute(final Object result) {
        // A null result means the call threw, and the relationship flags were left as they were.
        if ((User) result == null) {
            // 失敗
            this.dialog.actionPending = false;
            this.callback.onError(this.error);
        } else {
            // Example: following a protected user returns a user and sets friendshipChanged, while
            // the following flag stays false, so the dialog shows the request notice and keeps the
            // follow button visible.
            if (this.dialog.user.isProtected() && this.friendshipChanged) {
                // 鍵垢をフォローした場合は
                // フォロー申請状態にする
                this.dialog.actionPending = false;
                this.callback.onError(null);
            }
        }
        // Redraws on every path; the progress bar is hidden again there.
        this.dialog.refreshViews();
    }

    /**
     * フォローを切り替える。
     * @param params コールバック
     * @return 対象ユーザ、失敗時はnull
     */
    private User toggleFriendship(final TwitterErrorListener... params) {
        this.callback = params[0];
        User result = null;
        try {
            if (this.dialog.relationship.isSourceFollowingTarget()) {
                result = this.dialog.account.getTwitter().destroyFriendship(this.dialog.user.getId());
                this.dialog.relationship.setSourceFollowingTarget(false);
            } else {
                // フォロー後のフォロー状態判定を行う
                this.friendshipChanged = true;
                result = this.dialog.account.getTwitter().createFriendship(this.dialog.user.getId());
                // For a protected user the following flag stays false, because the follow is only
                // a pending request.
                if (!this.dialog.user.isProtected()) {
                    this.dialog.relationship.setSourceFollowingTarget(true);
                }
                this.dialog.relationship.setSourceBlockingTarget(false);
            }
        } catch (TwitterException e) {
            DebugLog.logException(e);
            this.error = e;
        }
        return result;
    }


}
