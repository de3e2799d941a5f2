package jp.norrato.jigtwi.android.profile;

import android.view.View;

/**
 * OK button of the add-to-list error dialog; it only dismisses it.
 */
final class TabProfile$5$1$1 implements View.OnClickListener {
    final TabProfile$5$1 parent;

    TabProfile$5$1$1(TabProfile$5$1 resultListener) {
        this.parent = resultListener;
    }

    @Override
    public final void onClick(View view) {
        this.parent.outer.profile.alertDialog.dismiss();
    }
}
