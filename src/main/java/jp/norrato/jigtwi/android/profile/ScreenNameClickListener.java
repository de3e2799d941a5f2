/*
 * Builds the three-entry profile action menu (add to list with the screen name in its title, edit
 * profile, edit background) and opens it as a SubMenuDialog kept in the profile's actionDialog.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.twitter.Account;

/**
 * Screen name click opens the action menu. ProfileMenuItemListener reads items back by position, so list
 * order must match the rows shown.
 */
final class ScreenNameClickListener implements View.OnClickListener {
    final TabProfile profile;

    /**
     * The account the menu acts for; ProfileMenuItemListener reads its id and list state.
     */
    final Account user;
    final String screenName;

    ScreenNameClickListener(TabProfile tabProfile,
            String screenName, Account account) {
        this.profile = tabProfile;
        this.screenName = screenName;
        this.user = account;
    }

    @Override
    public final void onClick(View view) {
        List items = new ArrayList();
        items.add(new SubMenuItem(ProfileMenuOption.ADD_LIST, TabProfile.addToListMenuTitle(this.profile, new Object[]{this.screenName}), R.drawable.sub_listadd_ic));
        items.add(new SubMenuItem(ProfileMenuOption.EDIT_PROFILE, TabProfile.editProfileMenuTitle(this.profile), R.drawable.sub_profediting_ic));
        items.add(new SubMenuItem(ProfileMenuOption.EDIT_BG, TabProfile.editBgMenuTitle(this.profile), R.drawable.sub_back_ic));
        // The tapped view travels with the listener so the add-to-list picker can anchor to it.
        ProfileMenuItemListener listener = new ProfileMenuItemListener(this, items, view);
        // A menu opens only when no SubMenuDialog is showing, so repeated taps don't stack menus;
        // actionDialog then keeps its earlier dialog.
        if (!SubMenuDialog.isShown()) {
            this.profile.actionDialog = new SubMenuDialog(this.profile.context, TabProfile.subMenuTitle(this.profile), items, listener, view);
            this.profile.actionDialog.show();
        }
    }
}
