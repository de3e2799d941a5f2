/*
 * Starts a follow toggle straight from the follow button, with no confirm dialog; refreshViews
 * shows this button only while the account is not following the user.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

/**
 * フォローボタンのクリック。
 */
final class FollowClickListener implements View.OnClickListener {
    /** ダイアログ。 */
    final ProfileDialog dialog;

    /**
     * コンストラクタ。
     * @param dialog プロフィールダイアログ
     */
    FollowClickListener(final ProfileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.performRelationAction(ProfileAction.FOLLOW);
    }
}
