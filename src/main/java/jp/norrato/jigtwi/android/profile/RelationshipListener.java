/*
 * Passes a relationship load failure from RelationshipLoadTask to the profile dialog's
 * onRelationshipError, which shows the error and sets a fallback relationship.
 */
package jp.norrato.jigtwi.android.profile;

import twitter4j.TwitterException;

/**
 * フレンドシップのエラーリスナ。
 */
final class RelationshipListener implements TwitterErrorListener {
    /** ダイアログ。 */
    final ProfileDialog dialog;
    /**
     * コンストラクタ。
     * @param dialog ダイアログ
     */
    RelationshipListener(final ProfileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onError(TwitterException e) {
        this.dialog.onRelationshipError(e);
    }
}
