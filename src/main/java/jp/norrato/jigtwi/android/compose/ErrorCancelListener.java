/*
 * Cancel handler for the send-error dialog. Cancelling it, instead of choosing retry, returns the
 * host to its menu and leaves the message dialog closed.
 */
package jp.norrato.jigtwi.android.compose;

import android.content.DialogInterface;

final class ErrorCancelListener implements DialogInterface.OnCancelListener
{
    final DirectMessageDialog owner;
    ErrorCancelListener(DirectMessageDialog dirmsg)
    {
        this.owner = dirmsg;
    }
    @Override
    public void onCancel(DialogInterface dialog)
    {
        owner.owner.showMenu2();
    }
}
