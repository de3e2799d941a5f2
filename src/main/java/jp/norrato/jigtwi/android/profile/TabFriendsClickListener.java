/*
 * Click handler that adds a UsersTab of type FRIENDS to the profile's tab host. It works like the
 * followers handler, passing the stored user id, index and account unchanged with the profile's
 * context.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.users.UserListType;
import jp.norrato.jigtwi.android.users.UsersTab;

final class TabFriendsClickListener implements View.OnClickListener {
    final TabProfile profile;
    final long userId;
    final int index;
    final Account user;

    TabFriendsClickListener(TabProfile tabProfile, long userId, int index, Account account) {
        this.profile = tabProfile;
        this.userId = userId;
        this.index = index;
        this.user = account;
    }

    @Override
    public final void onClick(View view) {
        this.profile.tabHost.addTab(new UsersTab(this.userId, this.index, this.profile.context, UserListType.FRIENDS, this.user));
    }
}
