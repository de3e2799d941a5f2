package jp.norrato.jigtwi.android.profile;

import android.view.View;

/**
 * OK button of the profile update error dialog; it only dismisses it.
 */
final class UpdateErrorDismissListener implements View.OnClickListener {
    final ProfileEditResultCallback parent;

    UpdateErrorDismissListener(ProfileEditResultCallback callback) {
        this.parent = callback;
    }

    @Override
    public final void onClick(View view) {
        this.parent.profile.alertDialog.dismiss();
    }
}
