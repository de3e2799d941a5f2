/*
 * Sends one direct message off the UI thread and reports the outcome through SendCallback.
 * doInBackground hands the request array to sendMessage, which stores any TwitterException in
 * error. onPostExecute then calls onError with that exception when no message came back, and
 * onSuccess otherwise.
 */
package jp.norrato.jigtwi.android.compose;

import android.os.AsyncTask;

import twitter4j.DirectMessage;
import twitter4j.TwitterException;

import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * バックグラウンドで指定したDM送信リクエストを送信するAsyncTask
 */
public final class SendDirectMessageTask extends AsyncTask {
	/** 送信時に発生した例外 */
	private TwitterException error;

	/** Twitterアカウント */
	private Account twitter;

	/** DM送信完了コールバック */
	private SendCallback callback;

	/**
	 * @param twitter
	 *            Twitterアカウント
	 * @param callback
	 *            完了コールバック
	 */
	public SendDirectMessageTask(Account twitter, SendCallback callback) {
		this.twitter = twitter;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return sendMessage((DirectMessageRequest[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		DirectMessage sentDM = (DirectMessage) result;
		DebugLog.verbose(sentDM);
		if (sentDM == null) {
			callback.onError(error);
		} else {
			callback.onSuccess();
		}
	}

	/**
	 * @param requests
	 *            リクエスト一覧
	 * @return 送信したDM(null... 送信失敗)
	 */
	private DirectMessage sendMessage(final DirectMessageRequest... requests) {
		// Only the first request is sent; an empty array throws here rather than being reported to
		// the callback.
		final DirectMessageRequest request = requests[0];
		DebugLog.verbose(request);
		try {
			// A request with a valid user id is addressed by id; otherwise the screen name is
			// used.
			return request.hasValidId() ? twitter.getTwitter()
					.sendDirectMessage(request.getUserId(), request.getText())
					: twitter.getTwitter().sendDirectMessage(
							request.getScreenName(), request.getText());
		} catch (TwitterException e) {
			error = e;
		}
		return null;
	}
}
