/*
 * Closes the storage error dialog raised by the save action, but only when the tapped button's tag
 * matches OK; other buttons leave it open.
 */
package jp.norrato.jigtwi.android.imgview;

import android.view.View;

import jp.norrato.jigtwi.android.view.DialogButton;

final class OkClickListener implements View.OnClickListener {
    final MenuItemClickListener itemListener;

    OkClickListener(MenuItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public final void onClick(View view) {
        if (view.getTag().equals(DialogButton.OK.toString())) {
            itemListener.dialog.confirmDialog.dismiss();
        }
    }
}
