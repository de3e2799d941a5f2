/*
 * Forwards a tapped link in the profile description to the dialog's processLink. It passes the
 * entity type, the link text and the description view, with null for the user and tag arguments.
 */
package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.timeline.TweetText;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import jp.norrato.jigtwi.android.view.StatusSelectListener;

/**
 * プロフィールダイアログのリンク処理。
 */
final class DescriptionLinkListener implements StatusSelectListener {
    /** ダイアログ。 */
    final ProfileDialog dialog;

    /** リンクビュー。 */
    final LinkClickableTextView linkView;

    /**
     * コンストラクタ。
     * @param owner 所有者
     * @param linkView リンクビュー
     */
    DescriptionLinkListener(final ProfileDialog owner, final LinkClickableTextView linkView) {
        this.dialog = owner;
        this.linkView = linkView;
    }

    @Override
    public void onStatusSelected(TweetText status) {
        // processLink opens a link menu and closes the profile dialog once that menu reports done.
        this.dialog.processLink(status.getEntityType(), status.getText(), null, null, this.linkView);
    }
}
