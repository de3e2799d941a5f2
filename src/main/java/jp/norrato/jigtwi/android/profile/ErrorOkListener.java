/*
 * Closes the relationship-update error dialog shown by showRelationshipError by dismissing
 * whatever the dialog's messageDialog field holds.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

/**
 * エラーダイアログのOKボタン押下で閉じる。
 */
final class ErrorOkListener implements View.OnClickListener {
    /** ダイアログ。 */
    final ProfileDialog dialog;

    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     */
    ErrorOkListener(final ProfileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.messageDialog.dismiss();
    }
}
