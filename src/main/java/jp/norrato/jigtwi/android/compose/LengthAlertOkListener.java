/*
 * Click handler for the over-length alert shown by SendClickListener. Its onClick does nothing,
 * and the message stays unsent in the dialog.
 */
package jp.norrato.jigtwi.android.compose;

import android.view.View;

final class LengthAlertOkListener implements View.OnClickListener
{
    final SendClickListener owner;
    LengthAlertOkListener(SendClickListener dirmsg)
    {
        this.owner = dirmsg;
    }
    @Override
    public void onClick(View v){}
}
