/*
 * Handles a button in the unfollow confirm dialog built by ActionItemListener. It runs
 * performRelationAction with the stored payload only when the pressed button's tag equals the YES
 * button's string.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.view.DialogButton;

/**
 * 確定ボタン押下。
 */
final class FollowConfirmListener implements View.OnClickListener {
    /** 親リスナ。 */
    final ActionItemListener parent;

    /** アクション固有データ。 */
    final SubMenuPayload payload;

    /**
     * コンストラクタ。
     * @param parent 親リスナ
     * @param payload ペイロード
     */
    FollowConfirmListener(final ActionItemListener parent, final SubMenuPayload payload) {
        this.parent = parent;
        this.payload = payload;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag().equals(DialogButton.YES.toString())) {
            this.parent.parent.dialog.performRelationAction(this.payload);
        }
    }
}
