/*
 * Shows a transparent loading dialog while an AsyncTask fetches a single status by id, then swaps
 * itself for a TweetDetailDialog2 that holds the result. The background step writes the shared
 * tweet field and the task's exception. onPostExecute, on the main thread, either routes the
 * failure through the ErrorCallback to showError or dismisses this dialog and opens the detail
 * view. showError builds the message from the failure kind, shows it in its own dialog and
 * dismisses this one.
 */
package jp.norrato.jigtwi.android.tweetdetail;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.TwitterException;

/**
 * ステータスIDからステータスを取得する間に表示するダイアログ。
 */
public final class TweetLoadingDialog extends Dialog
{
	Context context;
	/**
	 * 呼び出し元
	 */
	TabViewHost user;
	
	TimelineElement tweet = null;
	
	int position;
	Account account;
	AppDialog errorDialog;
	long tweetId;
	
	public TweetLoadingDialog(Context context,
			TabViewHost user,
			Account account,
			int position,
			long tweetId)
	{
		super(context, R.style.transparent_dialog_progress);
		
		this.context = context;
		this.user = user;
		this.account = account;
		this.position = position;
		this.tweetId = tweetId;
		this.setContentView(R.layout.dialog_pre);
		// Touching outside closes the dialog, but the loading task is not cancelled by this.
		this.setCanceledOnTouchOutside(true);
		
		final ErrorCallback errorCallback = new ErrorCallback()
		{
			@Override
			public void onError(TwitterException e)
			{
				TweetLoadingDialog.this.showError(e);
			}
		};
		
		/*
		 * 最初にstatusIdを使って、Tweetをロードする。
		 * ロードしている間は、ダイアログにロード中と表示させる。
		 * そして、ロードが終了したら、TweetDetailDialogが移行する。
		 */
		
		AsyncTask<Void, Void, Void> finder = new AsyncTask<Void, Void, Void>()
		{
			TwitterException exception;
			
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					tweet = TimelineElement.getTempTimelineElement(account.getTwitter().showStatus(tweetId),
							account.getId());
				}
				catch (TwitterException e)
				{
					exception = e;
					DebugLog.logException(e);
				}
				catch (Exception e)
				{
					// その他の例外はログのみ
					DebugLog.logException(e);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				// A non-Twitter exception leaves tweet null and exception still null, so showError
				// is then called with null.
				if (tweet == null || exception != null)
				{
					errorCallback.onError(exception);
				}
				else
				{
					// 一応、この時点でダイアログを消しておく
					dismiss();
					new TweetDetailDialog2(context, user, account, position, tweet).show();
				}
			}
		};
		
		// The task starts from the constructor, so loading begins as soon as the dialog is
		// created, even before show.
		finder.execute();
	}
	
	public void showError(TwitterException e)
	{
		// The base message is always used; a not-authorized or status-not-found cause adds a more
		// specific suffix.
		String errorMessage = context.getString(R.string.tweet_detail_dialog_error_get_tweet);

		if (TwitterHelper.isNotAuthorized(e))
		{
			errorMessage += context.getString(R.string.tweet_detail_dialog_error_get_tweet_not_authorized);
		}
		else if (TwitterHelper.isStatusNotFound(e))
		{
			errorMessage += context.getString(R.string.tweet_detail_dialog_error_not_found_2);
		}

		if (errorMessage != null)
		{
			errorDialog = DialogFactory.newErrorDialog(context,
                    errorMessage,
                    new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					errorDialog.dismiss();
				}
			});

			errorDialog.show();
		} 
		// This loading dialog is dismissed after the error dialog is shown.
		this.dismiss();
	}

    @Override
    public void show() {
        // A BadTokenException, thrown when the window token is no longer valid, is logged instead
        // of crashing the app.
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            // ありえないはずなので
            DebugLog.logException(e);
        }
    }
}
