/*
 * Dismiss handler for the direct message dialog. It returns the host to its menu unless a send has
 * started; after a successful send, SendResultHandler does that instead.
 */
package jp.norrato.jigtwi.android.compose;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener
{
    final DirectMessageDialog owner;
    DismissListener(DirectMessageDialog dirmsg)
    {
        owner = dirmsg;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (!owner.sendInProgress)
        {
            owner.owner.showMenu2();
        }
    }
}
