package jp.norrato.jigtwi.android.profile;

import twitter4j.TwitterException;

/**
 * Twitterに対する操作時のエラー処理をコールバックするインタフェース。
 */
public interface TwitterErrorListener
{
	/**
	 * Twitterへの操作時にエラーが発生した場合に
	 * これを呼び出すように構成側で記述する。
	 *
	 * @param exception Twitterから発生した例外。
	 */
	abstract void onError(final TwitterException exception);
}
