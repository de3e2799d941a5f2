/*
 * Opens the user's own tweets as a new tweet timeline tab on the host and then closes the profile
 * dialog. The tab is built from the account id, the tab index given at construction and the
 * profile's user.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;

/**
 * ユーザのツイートタイムラインボタンのクリック。
 */
final class TweetsClickListener implements View.OnClickListener {
    /** プロフィールダイアログ。 */
    final ProfileDialog dialog;
    /** タブインデックス。 */
    final int tabIndex;
    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     * @param tabIndex タブインデックス
     */
    TweetsClickListener(final ProfileDialog dialog, final int tabIndex) {
        this.dialog = dialog;
        this.tabIndex = tabIndex;
    }

    @Override
    public void onClick(View v) {
        this.dialog.timelineHost.addTab(new TweetTimeline(this.dialog.account.getId(),
        this.tabIndex, this.dialog.context, TimelineType.USER_TL, this.dialog.user));
        // The dialog is closed after the tab is added, so the new tab is what stays on screen.
        this.dialog.dismiss();
    }
}
