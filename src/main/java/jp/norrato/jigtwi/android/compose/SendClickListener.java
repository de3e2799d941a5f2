/*
 * Send button handler. It counts the message length and, above 140, shows an over-length alert
 * instead of sending; otherwise it hands off to the dialog's sendMessage, which also checks for
 * empty text.
 */
package jp.norrato.jigtwi.android.compose;

import android.view.View;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.util.LengthMode;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.view.DialogFactory;

final class SendClickListener implements View.OnClickListener
{
    final DirectMessageDialog owner;
    SendClickListener(DirectMessageDialog dirmsg)
    {
        this.owner = dirmsg;
    }
    
    @Override
    public void onClick(View v)
    {
        String content = owner.messageInput.getText().toString();
        // The count uses PLAIN mode, not the WITH_SHORT_URL mode of the on-screen counter, so the
        // two counts can differ.
        int length = TextUtil.countLength(owner.context, content, LengthMode.PLAIN);
        // A message of exactly 140 passes, while 141 shows the alert and leaves the dialog, the
        // text and the draft unchanged.
        if (length > 140)
        {
            LengthAlertOkListener listener = new LengthAlertOkListener(this);
            String str = owner.context.getResources().getText(
                    R.string.tweet_sending_characters_remaining_alert_dm_message).toString();
            // The alert is stored in the same errorDialog field that the empty-text and send-error
            // dialogs use.
            owner.errorDialog = DialogFactory.newErrorDialog(owner.context, str, listener);
            owner.errorDialog.show();
        }else{
            owner.sendMessage();
        }
    }
    
}
