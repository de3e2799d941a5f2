/*
 * Toggles blocking of the profile's user in the background and then redraws the profile dialog.
 * The first execute argument is the error listener. toggleBlock picks destroy or create from the
 * current relationship, updates the relationship flags in place, and returns the user, or null
 * when the call throws. onPostExecute clears the pending flag and reports the stored exception
 * only on failure, then redraws in both cases.
 */
package jp.norrato.jigtwi.android.profile;

import android.os.AsyncTask;

import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * ブロックの切り替えタスク。
 */
final class BlockTask extends AsyncTask {
    /** ダイアログ。 */
    final ProfileDialog dialog;

    /** コールバック。 */
    private TwitterErrorListener callback;

    /** 例外。 */
    private TwitterException error;

    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     */
    BlockTask(final ProfileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return this.toggleBlock((TwitterErrorListener[]) params);
    }

    @Override
    protected void onPostExecute(final Object result) {
        // A null result means the call threw; the relationship flags are unchanged then, because
        // each setter follows the call.
        if ((User) result == null) {
            // 失敗
            this.dialog.actionPending = false;
            this.callback.onError(this.error);
        }
        // On success actionPending stays set, so refreshViews shows the finished-action text
        // instead of the state icon.
        this.dialog.refreshViews();
    }

    /**
     * ブロックを切り替える。
     * @param params コールバック
     * @return 対象ユーザ、失敗時はnull
     */
    private User toggleBlock(final TwitterErrorListener... params) {
        // The listener is kept in a field so onPostExecute can report to it on the UI thread.
        this.callback = params[0];
        User result = null;
        try {
            if (this.dialog.relationship.isSourceBlockingTarget()) {
                result = this.dialog.account.getTwitter().destroyBlock(this.dialog.user.getId());
                this.dialog.relationship.setSourceBlockingTarget(false);
            } else {
                // Blocking also clears following and followed-by locally, so the follow arrows and
                // the follow button update without reloading the relationship.
                result = this.dialog.account.getTwitter().createBlock(this.dialog.user.getId());
                this.dialog.relationship.setSourceBlockingTarget(true);
                this.dialog.relationship.setSourceFollowingTarget(false);
                this.dialog.relationship.clearSourceFollowedByTarget();
            }
        } catch (TwitterException e) {
            DebugLog.logException(e);
            this.error = e;
        }
        return result;
    }
}
