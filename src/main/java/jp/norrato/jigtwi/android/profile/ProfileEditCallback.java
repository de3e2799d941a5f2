package jp.norrato.jigtwi.android.profile;

import twitter4j.TwitterException;

/**
 * プロフィール編集イベントのハンドラ。
 */
public interface ProfileEditCallback {

    /**
     * プロフィール更新後の処理を定義する。
     */
    void onProfileUpdated();

    /**
     * プロフィール更新失敗時の処理を定義する。
     * @param te  例外
     */
    void onProfileUpdateFailed(TwitterException te);
}
