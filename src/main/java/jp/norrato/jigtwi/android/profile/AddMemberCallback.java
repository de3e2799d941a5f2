/*
 * Reacts to a failed add-to-list request from the list picker. It closes the progress dialog,
 * builds an error message from the profile's base text plus a reason matched from the Twitter
 * error, and shows it in an error dialog.
 */
package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.lists.ListActionListener;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

import twitter4j.TwitterException;

final class AddMemberCallback implements ListActionListener {
    final ListPickerItemListener outer;
    final ProgressDialog2 dialog;

    AddMemberCallback(ListPickerItemListener outer,
            ProgressDialog2 dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public final void onError(TwitterException e) {
        this.dialog.dismiss();
        // A null exception only closes the progress dialog, and no error is shown.
        if (e != null) {
            String lastError = TabProfile.addListErrorMessage(outer.profile);
            // Reasons are tried in order by message text: a blocked add, a full list, then a user
            // that is not found. With no match only the base message remains.
            if (TwitterHelper.hasMessage(e, "You aren't allowed to add")) {
                lastError += outer.profile.getContext().getString(R.string.action_add_list_error_block);
            } else if (TwitterHelper.hasMessage(e,
                "You have reached the maximum number of members for this list")) {
                lastError += outer.profile.getContext().getString(R.string.action_add_list_error_max_number);
            } else {
                if (TwitterHelper.isUserNotFound(e)) {
                    lastError += TabProfile.listNotFoundMessage(outer.profile);
                }
            }
            if (lastError != null) {
                AddMemberErrorDismissListener listener = new AddMemberErrorDismissListener(this);
                // The dialog is kept in the profile's alertDialog field, replacing any dialog held
                // there.
                outer.profile.alertDialog = DialogFactory.newErrorDialog(
                        outer.profile.context, lastError, listener);
                outer.profile.alertDialog.show();
            }
        }
    }
}
