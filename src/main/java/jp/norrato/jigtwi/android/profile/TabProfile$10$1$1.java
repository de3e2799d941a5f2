package jp.norrato.jigtwi.android.profile;

import android.view.View;

/**
 * OK button of the no-list error dialog; it only dismisses it.
 */
final class TabProfile$10$1$1 implements View.OnClickListener {
    final TabProfile$10$1 parent;

    TabProfile$10$1$1(TabProfile$10$1 itemListener) {
        this.parent = itemListener;
    }

    @Override
    public final void onClick(View view) {
        this.parent.outer.profile.alertDialog.dismiss();
    }
}
