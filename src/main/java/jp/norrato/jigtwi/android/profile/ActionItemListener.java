/*
 * Dispatches a choice from the profile action submenu on the clicked item's payload. Unfollowing,
 * and blocking in either direction, first go through a confirm dialog whose YES listener calls
 * back into the profile dialog. A new follow runs at once, and mute hands off to showMuteMenu.
 * Add-to-list turns the account's saved owned lists into a second submenu, or into an error dialog
 * when there are none. Each branch works through the ProfileDialog's muteConfirmDialog,
 * messageDialog and actionMenu fields.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.lists.SavedUserList;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.UserList;

/**
 * アクション実行。
 */
final class ActionItemListener implements AdapterView.OnItemClickListener {
    /** 親リスナ。 */
    final ActionClickListener parent;

    /** リスト。 */
    final List listItems;

    /** アンカービュー。 */
    final View anchorView;

    /**
     * コンストラクタ。
     * @param parent 親リスナ
     * @param listItems リスト
     * @param anchorView アンカービュー
     */
    ActionItemListener(final ActionClickListener parent, final List listItems, final View anchorView) {
        this.parent = parent;
        this.listItems = listItems;
        this.anchorView = anchorView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
    View view, int position, long id) {
        DebugLog.verboseMark();
        // position indexes the list built by ActionClickListener, so the item's payload tells
        // which of the four actions was chosen.
        SubMenuItem item = ((SubMenuItem) listItems.get(position));
        SubMenuPayload payload = item.getPayload();
        // Payloads are compared by reference against the ProfileAction constants.
        if (payload == ProfileAction.FOLLOW) {
            // Only unfollowing asks for confirmation; a follow goes straight to
            // performRelationAction.
            if (this.parent.dialog.relationship.isSourceFollowingTarget()) {
                Resources resources = this.parent.dialog.getContext().getResources();
                String message = resources.getString(R.string.dialog_profile_destroy_follow_confirm);
                // The confirm dialog is stored in muteConfirmDialog, the same field used for the
                // mute and block confirmations, so only the most recent one is referenced.
                this.parent.dialog.muteConfirmDialog = DialogFactory.newConfirmDialog(this.parent.dialog.getContext(),
                    message, new FollowConfirmListener(this, payload));
                this.parent.dialog.muteConfirmDialog.show();
            } else {
                this.parent.dialog.performRelationAction(payload);
            }
        } else if (payload == ProfileAction.MUTE) {
            // ミュート実行
            this.parent.dialog.showMuteMenu();
        } else if (payload == ProfileAction.BLOCK) {
            // Block and unblock are both confirmed, and the current block state picks the message.
            Resources resources = this.parent.dialog.getContext().getResources();
            String message = resources.getString(R.string.dialog_profile_create_block_cconfirm);
            if (this.parent.dialog.relationship.isSourceBlockingTarget()) {
                message = resources.getString(R.string.dialog_profile_destroy_block_cconfirm);
            }
            this.parent.dialog.muteConfirmDialog = DialogFactory.newConfirmDialog(this.parent.dialog.getContext(),
                    message, new BlockConfirmListener(this, payload));
            this.parent.dialog.muteConfirmDialog.show();
        } else if (payload == ProfileAction.ADD_LIST) {
            // Each owned list becomes a SubMenuItem whose subtitle carries the list id as decimal
            // text, which AddListItemListener parses back; for example list id 42 becomes "42".
            List lists = SavedUserList.findOwnedByUserId(this.parent.dialog.context,
                    this.parent.dialog.account.getId());
            List subItems = new ArrayList();
            for (int i = 0; i < lists.size(); i++) {
                UserList list = (UserList) lists.get(i);
                SubMenuItem subItem = new SubMenuItem(ProfileAction.ADD_LIST,
                    list.getName(), "" + list.getId());
                subItems.add(subItem);
            }
            if (lists.size() == 0) {
                // リストが1件も無い場合はエラーを表示。
                String message = this.parent.dialog.context.getString(R.string.action_list_error_no_list);
                // The message differs depending on whether the account has already fetched its
                // lists.
                if (this.parent.dialog.account.isListsFetched()) {
                    // API済みでもリストがない
                    message = this.parent.dialog.context.getString(R.string.action_list_error_no_my_list);
                }
                // OKボタンの実装
                ListErrorDismissListener okListener = new ListErrorDismissListener(this);
                this.parent.dialog.messageDialog = DialogFactory.newErrorDialog(
                        this.parent.dialog.context, message, okListener);
                this.parent.dialog.messageDialog.show();
            } else {
                // showAddToListMenu dismisses actionMenu before opening the list submenu, which is
                // anchored to the same view.
                this.parent.dialog.showAddToListMenu(this.anchorView, this.parent.screenName, subItems);
            }
        }
        // Runs on every branch, after any confirm, error or submenu dialog has been shown.
        this.parent.dialog.actionMenu.dismiss();
    }
}
