/*
 * Posts one StatusUpdate off the UI thread and hands the resulting Status to a StatusCallback.
 * postStatus runs in the background and returns null on failure, and onPostExecute treats null as
 * failure, passing on whatever exception was recorded.
 */
package jp.norrato.jigtwi.android.compose;

import android.os.AsyncTask;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * バックグラウンドで指定したtweetを投稿しそのステータスを返すAsyncTask
 */
public final class UpdateStatusTask extends AsyncTask {
	/** 投稿時に発生した例外 */
	private TwitterException error;

	/** Twitterアカウント */
	private Account twitter;

	/** 投稿完了コールバック */
	private StatusCallback callback;

	/**
	 * コンストラクタ
	 * 
	 * @param twitter
	 *            Twitterアカウント
	 * @param callback
	 *            完了コールバック
	 */
	public UpdateStatusTask(Account twitter, StatusCallback callback) {
		super();
		this.twitter = twitter;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return postStatus((StatusUpdate[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		twitter4j.Status status = (twitter4j.Status) result;
		DebugLog.verbose(status);
		if (status == null) {
			callback.onFailure(error);
		} else {
			callback.onSuccess(status);
		}
	}

	/**
	 * @param updates
	 *            投稿リクエスト
	 * @return 投稿結果ステータス
	 */
	private twitter4j.Status postStatus(final StatusUpdate... updates) {
		// Only the first update in the array is posted.
		final StatusUpdate update = updates[0];
		DebugLog.verbose(update);
		try {
			twitter4j.Status status = twitter.getTwitter().updateStatus(update);
			return status;
		} catch (TwitterException e) {
			error = e;
		} catch (Exception e) {
			// その他の例外は投稿失敗として扱う
		}
		// Exceptions other than TwitterException leave error unset, so onFailure then receives
		// null.
		return null;
	}
}
