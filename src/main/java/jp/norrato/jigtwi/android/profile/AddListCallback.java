/*
 * Receives the outcome of an add-to-list member task and reports failures. It first closes the
 * progress dialog. For a non-null exception, it then builds a base error message and appends one
 * reason, picked by matching the server error text or by the not-found check. The resulting error
 * dialog goes into the profile dialog's messageDialog, which AddListErrorDismissListener later
 * closes.
 */
package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.lists.ListActionListener;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;

import twitter4j.TwitterException;

/**
 * コールバック。
 */
final class AddListCallback implements ListActionListener {
    /**
     * 親リスナ。
     */
    final AddListItemListener parent;
    /**
     * ダイアログ。
     */
    final ProgressDialog2 progressDialog;
    /**
     * コンストラクタ。
     * @param parent 親リスナ
     * @param progressDialog ダイアログ
     */
    AddListCallback(final AddListItemListener parent, final ProgressDialog2 progressDialog) {
        this.parent = parent;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onError(TwitterException e) {
        // The progress dialog is dismissed before the exception is checked, so it is gone whether
        // or not an error dialog follows.
        this.progressDialog.dismiss();
        if (e != null) {

            String errorMessage = parent.dialog.getContext().getString(R.string.action_add_list_error);
            // The reasons are tried in order and at most one is appended; an unmatched error shows
            // only the base message.
            if (TwitterHelper.hasMessage(e,
                    "You aren't allowed to add")) {
                // リストに追加できない（ブロックされている）
                errorMessage += parent.dialog.getContext().getString(R.string.action_add_list_error_block);
            } else if (TwitterHelper.hasMessage(e,
                    "You have reached the maximum number of members for this list")) {
                // ユーザ数が上限に達した
                errorMessage += parent.dialog.getContext().getString(R.string.action_add_list_error_max_number);
            } else if (TwitterHelper.isUserNotFound(e)) {
                // リストあるいはユーザが見つからない
                errorMessage += parent.dialog.getContext().getString(R.string.action_list_error_not_found);
            }
            if (errorMessage != null) {
                // The OK listener reaches messageDialog through this callback's parent chain.
                AddListErrorDismissListener okListener = new AddListErrorDismissListener(this);
                parent.dialog.messageDialog = DialogFactory.newErrorDialog(
                        parent.dialog.context, errorMessage, okListener);
                parent.dialog.messageDialog.show();
            }
        }
    }
}
