/*
 * Closes the error dialog that onRelationshipError shows when loading the relationship fails, by
 * dismissing the profile dialog's current messageDialog.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

/**
 * エラーダイアログのOKボタン押下でメッセージダイアログを閉じるのみ。
 * フレンドシップ情報取得失敗。
 */
final class ErrorDismissListener implements View.OnClickListener {
    /** ダイアログ。 */
    final ProfileDialog owner;

    /**
     * コンストラクタ。
     * @param owner 所有者
     */
    ErrorDismissListener(final ProfileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.messageDialog.dismiss();
    }
}
