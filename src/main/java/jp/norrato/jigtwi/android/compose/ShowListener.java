/*
 * Show handler that asks the input method service to open the soft keyboard for the message input
 * each time the dialog appears, including when a retry shows it again.
 */
package jp.norrato.jigtwi.android.compose;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

final class ShowListener implements DialogInterface.OnShowListener
{

    final DirectMessageDialog owner;
    ShowListener(DirectMessageDialog dirmsg)
    {
        this.owner = dirmsg;
    }
    @Override
    public void onShow(DialogInterface dialog)
    {
        InputMethodManager imm = (InputMethodManager)owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(owner.messageInput, 0);
    }

}
