/*
 * Handles a tap in the list picker. The tapped SubMenuItem's subtitle carries the target list id.
 * A non-null subtitle starts a UserListMemberTask that adds the user to that list, with a progress
 * dialog shown meanwhile; AddMemberCallback receives the result. The picker closes after any tap.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import jp.norrato.jigtwi.android.lists.ListMemberAction;
import jp.norrato.jigtwi.android.lists.UserListMemberTask;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

final class ListPickerItemListener implements AdapterView.OnItemClickListener {
    final TabProfile profile;
    /**
     * The picker's rows, in row order, so position indexes them directly.
     */
    final List items;
    /**
     * Used both as the acting account and, through getId, as the member to add.
     */
    final Account user;

    ListPickerItemListener(TabProfile tabProfile, List list,
            Account account) {
        this.profile = tabProfile;
        this.items = list;
        this.user = account;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position,
            long id) {
        SubMenuItem selectedItem = (SubMenuItem) this.items.get(position);
        String subtitle = selectedItem.getSubtitle();
        // A row without a subtitle has no list id, so no task starts.
        if (subtitle != null) {
            try {
                final ProgressDialog2 progressDialog = new ProgressDialog2(this.profile.context, TabProfile.addToListProgressMessage(this.profile));
                progressDialog.show();
                AddMemberCallback taskDoneListener = new AddMemberCallback(this, progressDialog);
                // The subtitle holds the list id as text, for example "12345" becomes 12345. An id
                // that does not parse as a long is logged, and nothing is sent.
                UserListMemberTask userListMemberTask = new UserListMemberTask(
                        this.user, Long.parseLong(subtitle), this.user.getId(),
                        this.profile.context,
                        ListMemberAction.MEMBER_ADD,
                        taskDoneListener);
                // Runs asynchronously; AddMemberCallback receives the result and owns the progress
                // dialog.
                userListMemberTask.execute(new Void[0]);
            } catch (NumberFormatException e) {
                DebugLog.logException(e);
            }
        }
        // Runs on every path, including a null or unparsable subtitle, so the picker always
        // closes.
        this.profile.addToListDialog.dismiss();
    }
}
