package jp.norrato.jigtwi.android.users;

import twitter4j.TwitterException;

/**
 * ユーザーリスト取得時のエラーをユーザーに通知するためのインターフェース
 */
public interface ErrorListener {
	/**
	 * @param e ユーザーリスト取得時に発生したエラー
	 */
	void onError(TwitterException e);
}
