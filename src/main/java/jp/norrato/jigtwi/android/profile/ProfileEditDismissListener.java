/*
 * Drops the profile's profileMenu when the edit dialog is dismissed, so the next edit choice
 * builds a new dialog.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.DialogInterface;

final class ProfileEditDismissListener implements DialogInterface.OnDismissListener {
    final TabProfile profile;
    ProfileEditDismissListener(TabProfile profile) {
        this.profile = profile;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.profile.profileMenu = null;
    }
}
