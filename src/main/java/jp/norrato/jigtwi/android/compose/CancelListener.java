/*
 * Cancel handler for the direct message dialog. When the user backs out of the dialog, it asks the
 * dialog's host to show its menu again.
 */
package jp.norrato.jigtwi.android.compose;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener
{
    final DirectMessageDialog owner;
    CancelListener(DirectMessageDialog dirmsg)
    {
        this.owner = dirmsg;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        owner.owner.showMenu2();
    }
}
