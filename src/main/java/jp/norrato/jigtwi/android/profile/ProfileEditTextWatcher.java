/*
 * Forwards every completed edit of a watched field to the owning ProfileEditDialog, which recounts
 * the description's remaining characters; the dialog attaches one instance to all four of its text
 * fields.
 */
package jp.norrato.jigtwi.android.profile;

import android.text.Editable;

import jp.norrato.jigtwi.android.view.SimpleTextWatcher;

/**
 * プロフィール編集ダイアログにおけるテキスト編集イベントのリスナ。
 */
public final class ProfileEditTextWatcher extends SimpleTextWatcher {

    /** 対象のダイアログ。 */
    private ProfileEditDialog dialog;

    //------------------------------------------------------------------------------
    // コンストラクタ
    //------------------------------------------------------------------------------

    /**
     * コンストラクタ。
     * @param dialog  ダイアログ
     */
    public ProfileEditTextWatcher(ProfileEditDialog dialog) {
        this.dialog = dialog;
    }

    //------------------------------------------------------------------------------
    // オーバーライド
    //------------------------------------------------------------------------------

    @Override
    public final void afterTextChanged(Editable s) {
        // Ignores which field or text changed; the dialog rereads the description itself.
        dialog.updateRemainingCount();
    }
}
