/*
 * Button handler for the confirm dialog shown before editing the background. Only the button
 * tagged DialogButton.YES shows the profile's subMenu, which ProfileMenuItemListener has already
 * created, and loads the background image.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.view.DialogButton;

final class BgImageEditConfirmListener implements View.OnClickListener {
    final ProfileMenuItemListener parent;

    BgImageEditConfirmListener(ProfileMenuItemListener itemListener) {
        this.parent = itemListener;
    }

    @Override
    public final void onClick(View view) {
        if (view.getTag().equals(DialogButton.YES.toString())) {
            this.parent.outer.profile.subMenu.show();
            this.parent.outer.profile.subMenu.loadBackgroundImage();
        }
    }
}
