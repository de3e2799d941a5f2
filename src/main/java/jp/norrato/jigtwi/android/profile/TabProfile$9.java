package jp.norrato.jigtwi.android.profile;

import android.content.DialogInterface;

/**
 * Clears subMenu on dismiss so dismissSubMenu skips a dialog that is already closed.
 */
final class TabProfile$9 implements DialogInterface.OnDismissListener {
    final TabProfile profile;
    TabProfile$9(TabProfile profile) {
        this.profile = profile;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.profile.subMenu = null;
    }
}
