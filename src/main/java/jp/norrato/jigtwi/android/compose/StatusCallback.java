package jp.norrato.jigtwi.android.compose;

import twitter4j.Status;
import twitter4j.TwitterException;

/**
 * Statusが正常に取得できたか否かのコールバック
 */
public interface StatusCallback {
	/**
	 * Statusが正常に取得できたときに呼び出されます。
	 * 
	 * @param status
	 *            取得結果
	 */
	void onSuccess(Status status);

	/**
	 * Statusが取得できなかったときに呼び出されます。
	 * 
	 * @param error
	 *            エラー原因
	 */
	void onFailure(TwitterException error);
}
