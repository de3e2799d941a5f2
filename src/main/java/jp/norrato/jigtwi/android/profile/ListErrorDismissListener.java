/*
 * Closes the no-list error dialog shown by ActionItemListener when its OK button is pressed, by
 * dismissing the profile dialog's messageDialog.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

/**
 * リストのエラーダイアログ。
 */
final class ListErrorDismissListener implements View.OnClickListener {
    /** 親リスナ。 */
    final ActionItemListener parent;

    /**
     * コンストラクタ。
     * @param parent 親リスナ
     */
    ListErrorDismissListener(final ActionItemListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        this.parent.parent.dialog.messageDialog.dismiss();
    }
}
