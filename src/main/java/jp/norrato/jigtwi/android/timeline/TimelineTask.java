package jp.norrato.jigtwi.android.timeline;

import android.content.Context;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.widget.HeaderViewListAdapter;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.SpanUtil;

import twitter4j.HttpResponseCode;
import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Base task for loading a timeline. Its result must be a TimelineElement[], which onPostExecute
 * passes on to deliverElements.
 */
public abstract class TimelineTask extends AsyncTask {
	protected final int maxCount = 50;
	protected final int pageSize = 20;
	protected TwitterException lastException = null;
	protected CachedRateLimitStatus rateLimit;
	protected PullToRefreshListView listView;
	protected TweetTimeline tab;
	protected Twitter primaryTwitter;
	protected Twitter secondaryTwitter;
	protected TimelineCallback2 callback;
	protected TimelineType type;
	protected Context context;

	public TimelineTask(PullToRefreshListView listView, TweetTimeline tab, Account account, Context c) {
		this.listView = listView;
		this.tab = tab;
		this.type = tab.getTimelineType();
		this.primaryTwitter = account.getTwitter();
		this.secondaryTwitter = account.getTwitterNoRetweets();
		this.context = c;
	}

	/**
	 * Reads the type from the tab on every call, not from the type field captured in the
	 * constructor.
	 */
	final boolean isListTimeline() {
		TimelineType type = tab.getTimelineType();
		return (type == TimelineType.HOME_TL
				|| type == TimelineType.MENTIONS
				|| type == TimelineType.LIST
				|| type == TimelineType.SEARCH
				|| type == TimelineType.USER_TL
				);
	}

	/**
	 * With no list view the adapter comes from the tab. Otherwise the list view's adapter must be
	 * a HeaderViewListAdapter wrapping a TweetAdapter, or a cast throws ClassCastException.
	 */
	protected final TweetAdapter getAdapter() {
		if (listView == null) {
			return tab.getAdapter();
		}
		return (TweetAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
	}

	@Override
	protected void onPostExecute(Object result) {
		// Any result other than a TimelineElement[] or null throws ClassCastException here.
		deliverElements((TimelineElement[]) result);
	}

	/**
	 * Subclasses override this to consume the loaded elements.
	 */
	protected void deliverElements(TimelineElement[] elements) {
		super.onPostExecute(elements);
	}

	/**
	 * When the list-retweets preference is on, the primary instance is used. Otherwise the
	 * instance from getTwitterNoRetweets is used.
	 */
	protected final Twitter getTwitter() {
		if (AppPreferences.isListRts()) {
			return this.primaryTwitter;
		}
		return this.secondaryTwitter;
	}

	/**
	 * A null status keeps the previously cached limit.
	 */
	protected final void setRateLimit(RateLimitStatus status) {
		if (status != null) {
			rateLimit = new CachedRateLimitStatus(status);
		}
	}

	/**
	 * The refresh listener is updated first, and nothing is shown unless the tab is started. The
	 * count message appears only for count > 0 outside CONVERSATION. The remaining-calls text
	 * needs a limit from 1 to 60, a non-zero threshold, and remaining at or below that threshold.
	 * Example: threshold 10, remaining 8 and 45 seconds left gives the seconds text; 300 seconds
	 * left gives the minutes text.
	 */
	protected final void showRateLimitToast(int count) {
		// リスト更新後のAPI残り制限
		if (tab != null) {
			tab.setRefreshListener(rateLimit);
		}

		if (!tab.isStarted()) {
			return;
		}

		// 取得ツイート数メッセージ
		String tweetCountMsg = null;
		if (count > 0 && type != TimelineType.CONVERSATION) {
			tweetCountMsg = context.getString(type == TimelineType.DM ?
					R.string.custom_toast_get_dm : R.string.custom_toast_get_tweet,
					count);
		}

		// リミットエラー以外の場合残り回数を表示
		SpannableString timeRestRemainingString = null;
		DebugLog.verbose("mRateLimitStatus = " + rateLimit);
		if (rateLimit != null && rateLimit.getLimit() > 0
				&& rateLimit.getLimit() <= 60) {
			if (type != TimelineType.CONVERSATION) {
				Context c = context;
				CachedRateLimitStatus status = rateLimit;
				if (status == null) {
					timeRestRemainingString = new SpannableString("");
				} else {
					int remaining = status.getRemaining();
					int mode = AppPreferences.getApiLimitToast().getLimit();
					boolean showApiLimit = (remaining <= mode && mode != 0);
					if (showApiLimit) {
						int secondsRest = status.getSecondsLeft();
						int minutesRest = status.getMinutesLeft();
						// A negative seconds value leaves the remaining text null.
						if (secondsRest >= 0) {
							if (secondsRest < 60) {
								timeRestRemainingString = SpanUtil.colored(
										c.getString(R.string.toast_rate_limit_remaining, remaining, secondsRest)
										+ c.getString(R.string.dialog_message_error_rate_limit_time_unit_sec),
										RateLimitColors.rateLimitColor(status).color);
							} else {
								timeRestRemainingString = SpanUtil.colored(
										c.getString(R.string.toast_rate_limit_remaining, remaining, minutesRest)
										+ c.getString(R.string.dialog_message_error_rate_limit_time_unit_min),
										RateLimitColors.rateLimitColor(status).color);
							}
						}
					}
				}
			}
		} else {
			timeRestRemainingString = null;
		}

		RateLimitColors.rateLimitColor(rateLimit);
		// The context must be a TabViewActivity, or this cast throws.
		TabViewActivity parent = (TabViewActivity) context;
		RateLimitLevel level = RateLimitLevel.RED;
		parent.showTitleMessages(
				tweetCountMsg,
				timeRestRemainingString);
	}

	/**
	 * lastException must be set. An exception without a rate limit status, a CONVERSATION
	 * timeline, or any status code other than 429 goes to callback.onError instead.
	 */
	protected final void showRateLimitError() {
		RateLimitStatus limitStatus = lastException.getRateLimitStatus();
		if (limitStatus == null || type == TimelineType.CONVERSATION
				|| lastException.getStatusCode() != HttpResponseCode.TOO_MANY_REQUESTS) {
			callback.onError(lastException);
			return;
		}

		CachedRateLimitStatus status = new CachedRateLimitStatus(limitStatus);
		if (tab != null) {
			tab.setRefreshListener(status);
		}
		int titleId = type == TimelineType.DM ?
				R.string.toast_rate_limit_over_get_dm
				: R.string.toast_rate_limit_over_get_timeline;
		Context c = context;
		int secondsRest = status.getSecondsLeft();
		int minutesRest = status.getMinutesLeft();
		// The time text is null when the seconds left are negative. Under 60 seconds it is shown
		// in seconds, otherwise in minutes.
		SpannableString timeMsg = (secondsRest < 0 ? null :
				SpanUtil.colored(secondsRest < 60
				? c.getString(R.string.toast_rate_limit_over, secondsRest, c.getString(R.string.dialog_message_error_rate_limit_time_unit_sec))
				: c.getString(R.string.toast_rate_limit_over, minutesRest, c.getString(R.string.dialog_message_error_rate_limit_time_unit_min)),
				RateLimitColors.rateLimitColor(status).color));
		RateLimitColors.rateLimitColor(status);
		TabViewActivity parent = (TabViewActivity) context;
		String title = context.getString(titleId);
		RateLimitLevel level = RateLimitLevel.RED;
		parent.showTitleMessages(
				title,
				timeMsg);
	}

	protected static boolean isNearLimit(int count) {
		return (count > AppPreferences.getTweetCount() - 5);
	}

	protected final boolean isRetweetsOfMe() {
		return tab.getTimelineType() == TimelineType.RETWEETS_OF_ME;
	}

}
