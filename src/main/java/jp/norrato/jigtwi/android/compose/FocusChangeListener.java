/*
 * When the message input gains focus, the host switches its current tab to GONE and the dialog
 * window is set to keep the soft keyboard up.
 */
package jp.norrato.jigtwi.android.compose;

import android.view.View;
import android.view.WindowManager;

final class FocusChangeListener implements View.OnFocusChangeListener
{
    final DirectMessageDialog owner;
    FocusChangeListener(DirectMessageDialog dirmsg)
    {
        this.owner = dirmsg;
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            owner.owner.setCurrentTab(View.GONE);
            // The two flags are combined with OR: the keyboard is always visible, and the window
            // resizes for it instead of being covered by it.
            owner.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

}
