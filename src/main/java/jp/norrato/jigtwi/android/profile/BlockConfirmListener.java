/*
 * Handles a button in the block confirm dialog built by ActionItemListener. It starts
 * performBlockAction with the stored payload only when the pressed button's tag equals the YES
 * button's string.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.view.DialogButton;

/**
 * 確定ボタン押下。
 */
final class BlockConfirmListener implements View.OnClickListener {
    /** 親リスナ。 */
    final ActionItemListener parent;

    /** アクション固有データ。 */
    final SubMenuPayload payload;

    /**
     * コンストラクタ。
     * @param parent 親リスナ
     * @param payload ペイロード
     */
    BlockConfirmListener(final ActionItemListener parent, final SubMenuPayload payload) {
        this.parent = parent;
        this.payload = payload;
    }

    @Override
    public void onClick(View v) {
        // The tag is compared with equals on the tag object, so the pressed view must carry a tag;
        // any other button starts nothing here.
        if (v.getTag().equals(DialogButton.YES.toString())) {
            this.parent.parent.dialog.performBlockAction(this.payload);
        }
    }
}
