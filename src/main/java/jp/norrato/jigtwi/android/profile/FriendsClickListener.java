/*
 * Opens the accounts the user follows as a new users tab on the host and then closes the profile
 * dialog. The tab uses the account id, the stored tab index and the profile's user.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.users.UserListType;
import jp.norrato.jigtwi.android.users.UsersTab;

/**
 * ユーザのフレンドボタンのクリック。
 */
final class FriendsClickListener implements View.OnClickListener {
    /** プロフィールダイアログ。 */
    final ProfileDialog dialog;
    /** タブインデックス。 */
    final int tabIndex;
    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     * @param tabIndex タブインデックス
     */
    FriendsClickListener(final ProfileDialog dialog, final int tabIndex) {
        this.dialog = dialog;
        this.tabIndex = tabIndex;
    }

    @Override
    public void onClick(View v) {
        this.dialog.timelineHost.addTab(new UsersTab(this.dialog.account.getId(),
                this.tabIndex, this.dialog.context, UserListType.FRIENDS, this.dialog.user));
        // The dialog is closed after the tab is added.
        this.dialog.dismiss();
    }
}
