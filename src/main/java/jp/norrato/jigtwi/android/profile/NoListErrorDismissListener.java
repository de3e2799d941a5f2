/*
 * Closes the profile's shared alertDialog, here the error shown when there is no list to add a
 * user to.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

final class NoListErrorDismissListener implements View.OnClickListener {
    final ProfileMenuItemListener parent;

    NoListErrorDismissListener(ProfileMenuItemListener itemListener) {
        this.parent = itemListener;
    }

    @Override
    public final void onClick(View view) {
        this.parent.outer.profile.alertDialog.dismiss();
    }
}
