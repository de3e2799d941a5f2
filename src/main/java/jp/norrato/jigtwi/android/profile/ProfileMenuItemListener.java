/*
 * Acts on the choice made in the profile action menu, matching the item's payload by identity.
 * Edit profile builds and shows the profile edit dialog. Add to list collects the lists owned by
 * the account, through SavedUserList, then shows a picker or an error. Edit background prepares
 * the background dialog and asks for confirmation first when picture backgrounds are off. The
 * dialogs are kept in TabProfile fields that the dismiss and confirm listeners read later.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.lists.SavedUserList;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.UserList;

final class ProfileMenuItemListener implements AdapterView.OnItemClickListener {
    final ScreenNameClickListener outer;
    final List items;
    final View view;

    ProfileMenuItemListener(
            ScreenNameClickListener outer,
            List items,
            View view) {
        this.outer = outer;
        this.items = items;
        this.view = view;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View itemView, int position,
            long id) {
        DebugLog.verboseMark();
        SubMenuItem item = (SubMenuItem) items.get(position);
        SubMenuPayload payload = item.getPayload();
        if (payload == ProfileMenuOption.EDIT_PROFILE ) {
            outer.profile.profileMenu = outer.profile.createProfileMenu();
            outer.profile.profileMenu.show();
        }else if (payload == ProfileMenuOption.ADD_LIST) {
            // リストにユーザを追加
            List<UserList> lists = SavedUserList.findOwnedByUserId(
                    outer.profile.context, outer.user.getId()
                );
            // Each row gets the list name as its title and the id as decimal text, which
            // ListPickerItemListener parses back; id 12345 becomes "12345".
            List<SubMenuItem> pages = new ArrayList<SubMenuItem>();
            for (int i1 = 0; i1 < lists.size(); i1++) {
                UserList list = lists.get(i1);
                pages.add(
                        new SubMenuItem(ProfileAction.ADD_LIST, list.getName(), list.getId() +"")
                );
            }
            // With no owned lists, an error dialog replaces the picker. If the account's lists
            // were already fetched, it shows the no-own-list message; otherwise it shows the plain
            // no-list message.
            if (lists.size() == 0) {
                String msg = TabProfile.noListMessage(outer.profile);
                if (outer.user.isListsFetched()) {
                    msg = TabProfile.noOwnListMessage(outer.profile);
                }
                NoListErrorDismissListener listener = new NoListErrorDismissListener(this);
                outer.profile.alertDialog = DialogFactory.newErrorDialog(
                        outer.profile.context,
                        msg,
                        listener);
                outer.profile.alertDialog.show();
            } else {
                // The tapped view and screen name are passed on so the picker can anchor to that
                // view.
                outer.profile.showListPicker(this.view, outer.screenName, pages, outer.user);
            }

        } else if (payload == ProfileMenuOption.EDIT_BG) {
            // The dialog is created before branching so the confirm callback in BgImageEditConfirmListener
            // can show it.
            outer.profile.subMenu = outer.profile.createSubMenu();
            // With picture backgrounds on, the dialog opens at once; otherwise it opens only after
            // BgImageEditConfirmListener sees a yes.
            if (AppPreferences.isPictureBackground()) {
                outer.profile.subMenu.show();
                outer.profile.subMenu.loadBackgroundImage();
            } else {
                DialogFactory.newConfirmDialog(
                        outer.profile.context,
                        TabProfile.bgImageEditConfirmMessage(outer.profile),
                        new BgImageEditConfirmListener(this)).show();
            }
        }
        // Runs for every choice. ScreenNameClickListener sets actionDialog before this listener can fire.
        outer.profile.actionDialog.dismiss();
    }
}
