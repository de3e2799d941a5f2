/*
 * Builds and shows the action submenu for the profile dialog's action button. Each click puts four
 * entries in a fixed order: follow, block, mute and add-to-list. The follow, block and mute
 * entries switch to their undo label and icon when the cached relationship or the stored mute
 * entry says that action is already in effect. The list goes to an ActionItemListener, which later
 * dispatches on the chosen item's payload. The menu is kept in the dialog's actionMenu field so
 * that listener can dismiss it.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.mute.MuteEntry;

/**
 * アクションボタンのクリック。
 */
final class ActionClickListener implements View.OnClickListener {
    /**
     * ダイアログ。
     */
    final ProfileDialog dialog;
    /**
     * スクリーン名。
     */
    final String screenName;

    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     * @param screenName スクリーン名
     */
    ActionClickListener(final ProfileDialog dialog, final String screenName) {
        this.dialog = dialog;
        this.screenName = screenName;
    }

    @Override
    public void onClick(final View v) {
        List items = new ArrayList();
        String name = this.dialog.context.getString(R.string.dialog_profile_action_follow,
                this.screenName);
        int icon = R.drawable.sub_follow_ic;
        // Reads the dialog's relationship with no null check, so this click relies on the
        // relationship having loaded; refreshViews only shows the action button once it has.
        if (this.dialog.relationship.isSourceFollowingTarget()) {
            name = this.dialog.context.getString(R.string.dialog_profile_action_destroy_follow,
                    this.screenName);
            icon = R.drawable.sub_release_ic;
        }
        items.add(new SubMenuItem(ProfileAction.FOLLOW, name, icon));

        String blockName = this.dialog.context.getString(R.string.dialog_profile_action_block,
                this.screenName);
        int blockIcon = R.drawable.sub_block_ic;
        if (this.dialog.relationship.isSourceBlockingTarget()) {
            blockName = this.dialog.context.getString(R.string.dialog_profile_action_destroy_block,
                    this.screenName);
            blockIcon = R.drawable.sub_free_ic;
        }
        items.add(new SubMenuItem(ProfileAction.BLOCK, blockName, blockIcon));

        String muteName = this.dialog.context.getString(R.string.dialog_profile_action_mute,
                this.screenName);
        int muteIcon = R.drawable.sub_mute_ic;
        // Mute state is looked up in the stored mute entries for this account's id and the user,
        // separately from the relationship flags.
        boolean isMuted = MuteEntry.isUserMuted(this.dialog.context,
                this.dialog.account.getId(), this.dialog.user);
        if (isMuted) {
            muteName = this.dialog.context.getString(R.string.dialog_profile_action_destroy_mute,
                    this.screenName);
            muteIcon = R.drawable.sub_mute_off_ic;
        }
        items.add(new SubMenuItem(ProfileAction.MUTE, muteName, muteIcon));

        String addListName = this.dialog.context.getString(R.string.action_add_list, this.screenName);
        items.add(new SubMenuItem(ProfileAction.ADD_LIST, addListName, R.drawable.sub_listadd_ic));

        // The same list instance is shared with the listener, so a clicked position maps back to
        // the item added here: 0 follow, 1 block, 2 mute, 3 add-to-list.
        ActionItemListener listener = new ActionItemListener(this, items, v);
        // When a submenu is already shown, nothing opens and actionMenu keeps its previous value.
        if (!SubMenuDialog.isShown()) {
            String menuTitle = this.dialog.context.getString(R.string.dialog_profile_action_to,
                    this.screenName);
            this.dialog.actionMenu = new SubMenuDialog(this.dialog.context,
                    menuTitle, items, listener, v);
            this.dialog.actionMenu.show();
        }
    }
}
