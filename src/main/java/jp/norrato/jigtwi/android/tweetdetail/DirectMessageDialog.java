/*
 * A direct-message detail dialog that wires two buttons once its layout loads. Reply opens a
 * compose dialog to the sender, and delete asks for confirmation before starting a TweetActionTask
 * with DELETE. The task reports back through updateTweet, which pushes the result into the
 * timeline and closes this dialog after a delete. On failure it calls onTweetError, which shows an
 * error dialog. The inherited confirmDialog field holds whichever confirmation or error dialog is
 * current.
 */
package jp.norrato.jigtwi.android.tweetdetail;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TimelineUser;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.TwitterException;

public final class DirectMessageDialog extends TweetDetailDialog
{
	public DirectMessageDialog(Context context,
			TabViewHost user,
			Account account,
			int position,
			TimelineElement tweet)
	{
		super(context, user, account, position, tweet);
	}
	
	@Override
	public final void onLoaded()
	{
		// リプライボタン
		((Button)findViewById(R.id.direct_message_detail_reply_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TimelineUser toUser = tweet.getSender();
				
				// For a retweet, the reply goes to the retweet's user instead of the sender.
				if(tweet.isRT())
				{
					toUser = tweet.getRtUser();
				}
				
				final jp.norrato.jigtwi.android.compose.DirectMessageDialog dialog = new jp.norrato.jigtwi.android.compose.DirectMessageDialog(context, timeline, account, toUser);
				
				// When the timeline is paused, the user must confirm first; the compose dialog is
				// built beforehand so both branches show the same instance.
				if (timeline.isPaused())
				{
					confirmDialog = ((TabViewActivity) context).showDmSendConfirm(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							// Only the YES tag hands over to the compose dialog; the confirm
							// dialog is dismissed whichever button was pressed.
							if (view.getTag().equals(DialogButton.YES.toString()))
							{
								timeline.showMenu2();
								timeline.setDialog(dialog);
								dialog.show();
								DirectMessageDialog.this.dismiss();
							}
							confirmDialog.dismiss();
						}
					});
					confirmDialog.show();
				}
				else
				{
					timeline.setDialog(dialog);
					dialog.show();
					DirectMessageDialog.this.dismiss();
				}
			}
		});

		// 削除ボタン
		((Button) findViewById(R.id.direct_message_detail_delete_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String text = context.getString(R.string.dm_detail_dialog_alert_delete_in);

				// 送信主の場合は、「送信メッセージ」の変更
				if (tweet.getSender().getId() == account.getId())
				{
					text = context.getString(R.string.dm_detail_dialog_alert_delete_out);
				}

				confirmDialog = DialogFactory.newConfirmDialog(context,
                        text,
                        new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (view.getTag().equals(DialogButton.YES.toString()))
						{
							new TweetActionTask(account,
									tweet,
									DirectMessageDialog.this,
									context,
									TweetAction.DELETE).execute();
						}
					}
				});

				confirmDialog.show();
			}
		});
	}
	
	@Override
	protected final void updateTweet(TimelineElement timelineElement, TweetAction action)
	{
		// The stored element is replaced before appendTimeline, so the timeline receives the
		// updated one.
		this.tweet = timelineElement;

		timeline.appendTimeline(this.tweet, action);

		if (action == TweetAction.DELETE)
		{
			this.dismiss();
		}
	}
	
	@Override
	protected final void onTweetError(TwitterException twitterException, TweetAction action)
	{
		String errorMessage = "";

		if (action == TweetAction.DELETE)
		{
			errorMessage = context.getString(R.string.dm_detail_dialog_error_delete);

			// The not-found text is added when the message mentions both "No direct message" and
			// "found", or "does not exist"; other delete failures show only the generic text, and
			// non-DELETE actions show an empty message.
			if ((TwitterHelper.hasMessage(twitterException, "No direct message")
					&& TwitterHelper.hasMessage(twitterException, "found"))
					|| TwitterHelper.hasMessage(twitterException, "does not exist"))
			{
				errorMessage += context.getString(R.string.dm_detail_dialog_error_not_found);
			}
		}

		confirmDialog = DialogFactory.newErrorDialog(context, errorMessage, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show();
	}
	
	@Override
	public final int getLayoutId()
	{
		return R.layout.dialog_dm_detail;
	}
}
