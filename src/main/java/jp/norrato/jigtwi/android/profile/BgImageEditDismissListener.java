/*
 * Clears the profile's subMenu when the background edit dialog is dismissed, so the next menu
 * choice builds a new one.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.DialogInterface;

final class BgImageEditDismissListener implements DialogInterface.OnDismissListener {
    final TabProfile profile;
    BgImageEditDismissListener(TabProfile profile) {
        this.profile = profile;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.profile.subMenu = null;
    }
}
