/*
 * Handles a button in the mute confirm dialog from showMuteDurationConfirm. It saves the chosen
 * mute option through applyMute only when the pressed button's tag equals the YES button's string.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.mute.MuteOption;
import jp.norrato.jigtwi.android.view.DialogButton;

/**
 * ミュートの確認ダイアログのボタン押下リスナ。
 */
final class MuteConfirmListener implements View.OnClickListener {

    /** ダイアログ。 */
    final ProfileDialog dialog;

    /** ミュートオプション。 */
    final MuteOption mute;

    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     * @param mute ミュートオプション
     */
    MuteConfirmListener(final ProfileDialog dialog, final MuteOption mute) {
        this.dialog = dialog;
        this.mute = mute;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag().equals(DialogButton.YES.toString())) {
            this.dialog.applyMute(this.mute);
        }
    }
}
