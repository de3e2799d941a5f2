package jp.norrato.jigtwi.android.compose;

import android.view.View;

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
        // Only gaining focus acts; losing focus changes nothing.
        if (hasFocus)
        {
            owner.owner.setCurrentTab(8);
            owner.getWindow().setSoftInputMode(21);
        }
    }

}
