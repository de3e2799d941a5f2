/*
 * Reports the outcome of FollowTask to the profile dialog. FollowTask passes a null exception as a
 * signal rather than a failure: it means a protected user was followed. In that case an OK dialog
 * tells that the follow request was sent. A non-null exception goes to showRelationshipError with
 * the follow action.
 */
package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.TwitterException;

/**
 * フォローのエラーリスナ。
 */
final class FollowCallback implements TwitterErrorListener {
    /** ダイアログ。 */
    final ProfileDialog dialog;

    /** アクション。 */
    final SubMenuPayload action;

    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     * @param action アクション
     */
    FollowCallback(final ProfileDialog dialog, final SubMenuPayload action) {
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onError(final TwitterException e) {
        if (e == null) {
            FollowDismissListener ok = new FollowDismissListener(this);
            // The message and title use the user's screen name and the requested-follow strings;
            // FollowDismissListener closes this dialog.
            this.dialog.messageDialog = DialogFactory.newOkDialog(this.dialog.context,
                this.dialog.context.getString(R.string.dialog_profile_follow_requested_user,
                     this.dialog.user.getScreenName()),
                this.dialog.context.getString(R.string.dialog_profile_follow_requested),
                ok);
            this.dialog.messageDialog.show();
        } else {
            this.dialog.showRelationshipError(e, this.action);
        }
    }
}
