/*
 * Runs when a link opened from the profile description is done. It closes the profile dialog and
 * then clears the callback on the link handler that invoked it.
 */
package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.view.Callback;
import jp.norrato.jigtwi.android.view.LinkHandler2;

/**
 * リンクメニューのリスナ。
 */
final class LinkMenuListener implements Callback {
    /** プロフイールダイアログ。 */
    final ProfileDialog dialog;

    /** リンクメニュー。 */
    final LinkHandler2 linkMenu;

    /**
     * コンストラクタ。
     * @param dialog プロフイールダイアログ
     * @param linkMenu リンクメニュー
     */
    LinkMenuListener(final ProfileDialog dialog, final LinkHandler2 linkMenu) {
        this.dialog = dialog;
        this.linkMenu = linkMenu;
    }

    @Override
    public void onDone() {
        this.dialog.dismiss();
        this.linkMenu.clearCallback();
    }
}
