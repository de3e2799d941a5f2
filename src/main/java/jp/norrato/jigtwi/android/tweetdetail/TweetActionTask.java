/*
 * Runs one TweetAction against the account's Twitter client off the main thread and applies the
 * outcome to a detail dialog. The constructor shows the loading bar for the dialog types it
 * recognises, and doInBackground makes the API call, storing any TwitterException. onPostExecute
 * hides the bar, then either passes the error to onTweetError or flips the local favourite or
 * retweet state. In that second case it calls updateTweet, shows a title message and dismisses the
 * dialog. Each instance runs once, as AsyncTask only executes once.
 */
package jp.norrato.jigtwi.android.tweetdetail;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.timeline.ElementType;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class TweetActionTask extends AsyncTask<Void, Void, TimelineElement>
{
	protected Account account;
	protected TimelineElement element;
	protected TweetDetailDialog dialog;
	Context context;
	protected TweetAction action;
	protected TwitterException exception;
	protected ProgressBar progressBar;
	
	public TweetActionTask(Account account,
			TimelineElement element,
			TweetDetailDialog dialog,
			Context context,
			TweetAction action)
	{
		this.account = account;
		this.element = element;
		this.dialog = dialog;
		this.context = context;
		this.action = action;
		
		// Only these two dialog types get a loading bar; for any other, progressBar stays null and
		// onPostExecute skips hiding it.
		if(dialog instanceof TweetDetailDialog2)
		{
			// Tweetダイアログの場合(そんなのばっかりですが)
			progressBar = (ProgressBar) dialog.findViewById(R.id.dialog_tweet_detail_loading);
			progressBar.setVisibility(View.VISIBLE);
		}
		else if(dialog instanceof DirectMessageDialog)
		{
			// メッセージダイアログの場合
			progressBar = (ProgressBar) dialog.findViewById(R.id.dialog_dm_detail_loading);
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected final TimelineElement doInBackground(Void... params)
	{
		return this.performAction();
	}
	
	private TimelineElement performAction()
	{
		try
		{
			Twitter twitter = this.account.getTwitter();
			long myId = this.account.getId();
			long tweetId = element.getTweetId();
			
			// For a retweet, the action targets the original post's id from getRtId.
			if(this.element.isRT())
			{
				// RTなら元Tweetだけでいい
				tweetId = element.getRtId();
			}
			
			// This local shadows the field: the field keeps the element the dialog shows, while
			// this holds the API result.
			TimelineElement element = null;
            
            if(action == TweetAction.FAVORIRE)
            {
            	element = TimelineElement.getTempTimelineElement(twitter.createFavorite(tweetId), myId);
            }
            else if(action == TweetAction.DESTROY_FAVORITE)
            {
            	element = TimelineElement.getTempTimelineElement(twitter.destroyFavorite(tweetId), myId);
            }
            else if(action == TweetAction.RETWEET)
            {
            	element = TimelineElement.getTempTimelineElement(twitter.retweetStatus(tweetId), myId);
            }
            else if(action == TweetAction.DELETE_RETWEET)
            {
            	// Undoing a retweet deletes this account's retweet status by getRetweetedByMeId,
            	// not the original post.
            	element = TimelineElement.getTempTimelineElement(twitter.destroyStatus(this.element.getRetweetedByMeId()), myId);
            }
            else if(action == TweetAction.DELETE)
            {
            	// Direct Message削除の場合はここです
            	if (this.element.getType() == ElementType.DIRECT_MESSAGE)
            	{
            		// twitter4j 4.0.7 cannot read the deleted message back, so the element stands for it.
            		twitter.destroyDirectMessage(tweetId);
            		element = this.element;
            	}
            	else
            	{
            		element = TimelineElement.getTempTimelineElement(twitter.destroyStatus(tweetId), myId);
            	}
            }
            
            DebugLog.verbose(action, element);
            
            return element;
		}
		catch(TwitterException e)
		{
			this.exception = e;
			DebugLog.logException(e);
			
			// Returning null signals failure to onPostExecute, with the cause kept in exception.
			return null;
		}
	}
	
	@Override
	protected final void onPostExecute(TimelineElement timelineElement)
	{
		if(progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
		}
		
		if(timelineElement == null)
		{
			// twitterExceptionがnullの場合はないはず？
			this.dialog.onTweetError(this.exception, this.action);
			
			return;
		}
		
		// newElement refers to the same object as the dialog's element, so the setters below
		// change it in place.
		TimelineElement newElement = this.element;

		String message = "";
		
		if(this.action == TweetAction.FAVORIRE || this.action == TweetAction.DESTROY_FAVORITE)
		{
			message = context.getString(R.string.tweet_detail_toast_favorite);
			
            if(action == TweetAction.DESTROY_FAVORITE)
            {
                message = context.getString(R.string.tweet_detail_toast_destroy_favorite);
            }

            // お気に入り状態を反転する
            newElement.setFavorited(!this.element.isFavorited());
		}
		else if(this.action == TweetAction.RETWEET || this.action == TweetAction.DELETE_RETWEET)
		{
			// RTリプライIDをセットします
			long myTweetId = timelineElement.getTweetId();
			// After a retweet, the returned status's id is stored as this account's retweet id,
			// which DELETE_RETWEET later destroys by that id.
			message = context.getString(R.string.tweet_detail_toast_retweet);
			
            if(action == TweetAction.DELETE_RETWEET)
            {
            	// RTを取り消しならIDは0に
            	myTweetId = 0;
                message = context.getString(R.string.tweet_detail_toast_destroy_retweet);
            }
            
            // The flag is toggled from the current local state, not read from the reply; e.g.
            // retweeted false becomes true together with the new id.
            newElement.setRetweetedByMe(!this.element.isRetweetedByMe(), myTweetId);
		}
		else if(this.action == TweetAction.DELETE)
		{
            message = context.getString(R.string.tweet_detail_toast_delete_tweet);
		}
		
		// The dialog is updated before it is dismissed, and context must be a TabViewActivity for
		// the title message cast that follows.
		this.dialog.updateTweet(newElement, action);
		((TabViewActivity)this.context).showTitleMessage(message);
		this.dialog.dismiss();
	}
	
}
