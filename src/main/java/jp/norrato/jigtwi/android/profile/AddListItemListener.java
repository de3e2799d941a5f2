/*
 * Handles a pick in the add-to-list submenu by starting a background task that adds the profile's
 * user to the chosen list. The list id travels as the item's subtitle text, which
 * ActionItemListener sets. The task reports back through AddListCallback, which owns the progress
 * dialog shown here and dismisses it on error.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.lists.ListMemberAction;
import jp.norrato.jigtwi.android.lists.UserListMemberTask;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

/**
 * リスト追加時の実行。
 */
final class AddListItemListener implements AdapterView.OnItemClickListener {
    /**
     * ダイアログ。
     */
    final ProfileDialog dialog;
    /**
     * リスト。
     */
    final List listItems;

    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     * @param listItems リスト
     */
    AddListItemListener(final ProfileDialog dialog, final List listItems) {
        this.dialog = dialog;
        this.listItems = listItems;
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
    View view, int position, long id) {
        // The subtitle holds the list id as decimal text; for example "42" is parsed to 42L for
        // the task.
        String idText = ((SubMenuItem) this.listItems.get(position)).getSubtitle();
        // An item without a subtitle starts nothing and only closes the submenu.
        if (idText != null) {
            try {
                ProgressDialog2 progressDialog = new ProgressDialog2(this.dialog.context,
                        this.dialog.getContext().getString(R.string.progress_add_to_list));
                progressDialog.show();
                AddListCallback callback = new AddListCallback(this, progressDialog);
                UserListMemberTask regTask = new UserListMemberTask(this.dialog.account,
                        Long.parseLong(idText), this.dialog.user.getId(), this.dialog.context,
                        ListMemberAction.MEMBER_ADD, callback);
                regTask.execute();
            } catch (NumberFormatException e) {
                DebugLog.logException(e);
            }
        }
        // The add-list submenu closes on every pick, whether or not a task started.
        this.dialog.addListMenu.dismiss();
    }
}
