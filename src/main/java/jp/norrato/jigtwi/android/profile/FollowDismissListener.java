/*
 * Closes the follow-requested dialog shown by FollowCallback when its OK button is pressed, by
 * dismissing the profile dialog's messageDialog.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

/**
 * フォロー申請済み状態の確定ボタン。
 */
final class FollowDismissListener implements View.OnClickListener {
    /** フォローのエラーリスナ。 */
    final FollowCallback parent;

    /**
     * コンストラクタ。
     * @param parent 親リスナ
     */
    FollowDismissListener(final FollowCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        this.parent.dialog.messageDialog.dismiss();
    }
}
