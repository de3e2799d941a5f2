/*
 * Turns an editor action into a send. A key-down event with IME_NULL clicks the dialog's send
 * button, but only when the dialog's preferenceFlag is set.
 */
package jp.norrato.jigtwi.android.compose;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener
{
    final DirectMessageDialog owner;
    EditorActionListener(DirectMessageDialog dirmsg)
    {
        owner = dirmsg;
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if ((event != null) && ((null != owner.sendButton)))
        {
            // This holds the event's action, not a key code. Checking for ACTION_DOWN means one
            // key press sends once rather than on both down and up.
            int keyCode = event.getAction();
            if ((owner.preferenceFlag) && (actionId == EditorInfo.IME_NULL) && (keyCode == KeyEvent.ACTION_DOWN))
            {
                owner.sendButton.performClick();
                return true;
            }
        }
        return false;
    }
    
}
