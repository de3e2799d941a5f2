/*
 * Closes the add-to-list error dialog when its OK button is pressed, reaching the profile dialog's
 * messageDialog through the callback's parent listener.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

/**
 * リスト追加のエラーダイアログ。
 */
final class AddListErrorDismissListener implements View.OnClickListener {
    /** 親リスナ。 */
    final AddListCallback parent;

    /**
     * コンストラクタ。
     * @param parent 親リスナ
     */
    AddListErrorDismissListener(final AddListCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        this.parent.parent.dialog.messageDialog.dismiss();
    }
}
