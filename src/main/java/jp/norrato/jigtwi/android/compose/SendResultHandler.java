/*
 * Receives the outcome of the send task for one direct message dialog. Both paths first clear
 * sendInProgress, then stop if the host's current dialog is no longer this one. On success it
 * restores the host menu, shows a sent notice in the title bar and refreshes the account's DM tab.
 * On failure it shows an error dialog, adding a reason for two recognised cases; retry reopens the
 * message dialog and cancel returns to the menu.
 */
package jp.norrato.jigtwi.android.compose;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.TwitterException;

final class SendResultHandler implements SendCallback
{
    final DirectMessageDialog owner;
    SendResultHandler(DirectMessageDialog dirmsg)
    {
        this.owner = dirmsg;
    }
    
    @Override
    public void onSuccess()
    {
        owner.sendInProgress = false;
        // This is an identity check: if another dialog has taken the host's slot since the send,
        // the result is dropped so that it does not disturb that dialog.
        if (owner.owner.getDialog() != owner)
            return;
        owner.owner.showMenu2();
        ((TabViewActivity)owner.context).showTitleMessage((CharSequence) owner.context.getString(R.string.custom_toast_send_dm));
        ((TabViewActivity)owner.context).refreshDmTab(owner.account);
        
    }
    
    @Override
    public void onError(TwitterException e)
    {
        owner.sendInProgress = false;
        if (owner.owner.getDialog() != owner)
            return;
        String str = owner.context.getString(R.string.new_dm_sending_aleart_error);
        // This matches either the Japanese or the English text for a recipient who does not follow
        // the sender, and it takes priority over the length check below.
        boolean notFollowing = TwitterHelper.hasMessage(e, "フォローされていない")
                || TwitterHelper.hasMessage(e, "You cannot send messages to users who are not following you");
        if (notFollowing)
        {
            str = str + owner.context.getString(R.string.new_dm_sending_aleart_error_not_following);
        } else if (TwitterHelper.hasMessage(e, "error sending")
                && TwitterHelper.hasMessage(e, "140"))
        {
            // The length reason is added only when the error message contains both "error sending"
            // and "140".
            str = str + owner.context.getString(R.string.new_dm_sending_aleart_error_text_over);
        }
        owner.errorDialog = DialogFactory.newErrorDialog(owner.context, str,
                new ErrorRetryListener(owner));
        // Cancelling the error instead of retrying returns the host to its menu, since dismiss
        // already ran during the send.
        owner.errorDialog.setOnCancelListener(new ErrorCancelListener(owner));
        owner.errorDialog.show();
        ((TabViewActivity)owner.context).fadeOutTitleBar();
    }

}
