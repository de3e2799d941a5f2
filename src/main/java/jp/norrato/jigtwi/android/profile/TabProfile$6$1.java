package jp.norrato.jigtwi.android.profile;

import android.view.View;

/**
 * OK button of the profile update error dialog; it only dismisses it.
 */
final class TabProfile$6$1 implements View.OnClickListener {
    final TabProfile$6 parent;

    TabProfile$6$1(TabProfile$6 callback) {
        this.parent = callback;
    }

    @Override
    public final void onClick(View view) {
        this.parent.profile.alertDialog.dismiss();
    }
}
