/*
 * Closes the profile tab's shared alertDialog when its button is tapped, reaching the profile
 * through the AddMemberCallback that created this listener.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

final class AddMemberErrorDismissListener implements View.OnClickListener {
    final AddMemberCallback parent;

    AddMemberErrorDismissListener(AddMemberCallback resultListener) {
        this.parent = resultListener;
    }

    @Override
    public final void onClick(View view) {
        this.parent.outer.profile.alertDialog.dismiss();
    }
}
