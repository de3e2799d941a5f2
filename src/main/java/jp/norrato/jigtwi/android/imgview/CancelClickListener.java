/*
 * Closes the image viewer's current confirmation dialog on any button press; MenuItemClickListener
 * attaches it to the save-failure error dialog.
 */
package jp.norrato.jigtwi.android.imgview;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

    final MenuItemClickListener itemListener;

    CancelClickListener(MenuItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public final void onClick(View view) {
        //どのボタンでも確認ダイアログを消す
        itemListener.dialog.confirmDialog.dismiss();
    }
}
