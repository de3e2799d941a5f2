/*
 * Passes a failed block or unblock from BlockTask to the profile dialog's showRelationshipError,
 * together with the action, so the dialog can pick a block-specific message.
 */
package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

import twitter4j.TwitterException;

/**
 * ブロックのエラーリスナ。
 */
final class BlockCallback implements TwitterErrorListener {
    /** ダイアログ。 */
    final ProfileDialog dialog;
    /** アクション。 */
    final SubMenuPayload action;

    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     * @param action アクション
     */
    BlockCallback(final ProfileDialog dialog, final SubMenuPayload action) {
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onError(final TwitterException e) {
        this.dialog.showRelationshipError(e, this.action);
    }
}
