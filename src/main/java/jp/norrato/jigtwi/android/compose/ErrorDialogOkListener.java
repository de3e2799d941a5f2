/*
 * OK handler for the empty-message error. It only closes that error dialog, leaving the direct
 * message dialog and its text open as they were.
 */
package jp.norrato.jigtwi.android.compose;

import android.view.View;

final class ErrorDialogOkListener implements View.OnClickListener
{

    final DirectMessageDialog owner;
    ErrorDialogOkListener(DirectMessageDialog dirmsg)
    {
        this.owner = dirmsg;
    }
    
    @Override
    public void onClick(View v)
    {
        owner.errorDialog.dismiss();
    }

}
