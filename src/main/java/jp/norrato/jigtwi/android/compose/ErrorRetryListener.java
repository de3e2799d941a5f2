/*
 * Retry handler for the send-error dialog. It closes the error, clears the in-progress flag,
 * registers the same dialog with the host again and shows it with its text intact.
 */
package jp.norrato.jigtwi.android.compose;

import android.view.View;

final class ErrorRetryListener implements View.OnClickListener
{
    final DirectMessageDialog owner;
    ErrorRetryListener(DirectMessageDialog dirmsg)
    {
        this.owner = dirmsg;
    }
    @Override
    public void onClick(View v)
    {
        owner. errorDialog.dismiss();
        owner.sendInProgress = false;
        owner.owner.setDialog(owner);
        owner.show();
    }
}
