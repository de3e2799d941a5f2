package jp.norrato.jigtwi.android.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.pref.SearchLanguage;
import jp.norrato.jigtwi.android.tweetdetail.TweetAction;
import jp.norrato.jigtwi.android.twitter.Account;

import twitter4j.User;
import twitter4j.UserList;

/**
 * タイムラインを表示するタブとタイムライン取得のパラメーターを保持するクラス. The adapter lives here,
 * so the tweets stay when the page showing them is rebuilt. The home timeline also owns the user
 * stream.
 */
public final class TweetTimeline extends TabItem {
	private TimelineType timelineType;
	private User user;
	private UserList userList;
	private String searchQuery;
	private SearchLanguage prefs;
	/**
	 * The bar title given by the caller, or null for the one the page makes from the type.
	 */
	private String title;
	/**
	 * The tweet a conversation starts from.
	 */
	private TimelineElement tweet;
	private TweetAdapter adapter;
	/**
	 * The since_id of the next newer fetch.
	 */
	private long lastReadId;
	/**
	 * The oldest tweet loaded; the next older page ends below it.
	 */
	private long lastSeenId;
	/**
	 * The newest tweet id received, saved for home, mentions and DMs. A tweet above it is unread.
	 */
	private long latestId;
	private int unreadCount;
	private CachedRateLimitStatus rateLimit;
	private long lastUpdated = System.currentTimeMillis();
	/**
	 * False once a page came back short, so there is nothing older to load.
	 */
	private boolean visible = true;
	private boolean loaded;
	private TimelineStream stream;
	private Handler refreshHandler = null;

	/**
	 * A root timeline of the host: home, mentions or DMs.
	 */
	public TweetTimeline(long accountId, int type, TimelineType timelineType, Context context) {
		super(accountId, type, context);
		this.timelineType = timelineType;
		if (isCounted()) {
			latestId = getSavedIds(context, accountId).getLong(timelineType.name(), 0);
		}
	}

	/**
	 * A user's tweets or favourites, or the retweets of the account's tweets.
	 */
	public TweetTimeline(long accountId, int type, Context context, TimelineType timelineType, User user) {
		this(accountId, type, timelineType, context);
		this.user = user;
	}

	/**
	 * A search shown under its own title.
	 */
	public TweetTimeline(long accountId, int type, Context context, String query, String title) {
		this(accountId, type, context, query, AppPreferences.getSearchLanguage());
		this.title = title;
	}

	/**
	 * A search in the language set in the preferences.
	 */
	public TweetTimeline(long accountId, int type, Context context, String query) {
		this(accountId, type, context, query, AppPreferences.getSearchLanguage());
	}

	public TweetTimeline(long accountId, int type, Context context, String query, SearchLanguage prefs) {
		this(accountId, type, TimelineType.SEARCH, context);
		this.searchQuery = query;
		this.prefs = prefs;
	}

	public TweetTimeline(long accountId, int type, Context context, UserList userList) {
		this(accountId, type, TimelineType.LIST, context);
		this.userList = userList;
	}

	/**
	 * The conversation a tweet replies in.
	 */
	public TweetTimeline(long accountId, int type, Context context, TimelineElement tweet) {
		this(accountId, type, TimelineType.CONVERSATION, context);
		this.tweet = tweet;
	}

	@Override
	public final int getLayoutId() {
		return R.layout.tab_timeline;
	}

	/**
	 * Rows apply the text size when bound, so they are bound again.
	 */
	@Override
	public final void refresh() {
		if (view != null) {
			AppPreferences.applyTextSize(context, view);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Attaching the home timeline opens its user stream, unless one is open already.
	 */
	@Override
	public final void onAttach(Context act) {
		super.onAttach(act);
		start2();
		if (timelineType == TimelineType.HOME_TL && stream == null && act instanceof TabViewHost) {
			TabViewHost host = (TabViewHost) act;
			Account account = host.getAccount(getId2());
			if (account != null) {
				stream = new TimelineStream(this, account, host, act);
				stream.setAdapter(adapter);
				if (view instanceof TabTimeline) {
					stream.setTimeline((TabTimeline) view);
				}
				stream.startStream();
			}
		}
	}

	/**
	 * Rebinds the rows every second while started, so icons and pictures downloaded meanwhile and
	 * the tweet times show.
	 */
	@Override
	public final void start2() {
		super.start2();
		if (refreshHandler == null) {
			refreshHandler = new Handler() {
				@Override
				public final void handleMessage(Message msg) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					sendEmptyMessageDelayed(0, 1000);
				}
			};
			refreshHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	/**
	 * Stops the rebinding. The user stream stays open; cancelRefresh closes it.
	 */
	@Override
	public final void stop() {
		super.stop();
		if (refreshHandler != null) {
			refreshHandler.removeMessages(0);
			refreshHandler = null;
		}
	}

	@Override
	public final void release() {
		cancelRefresh(false);
		stop();
		if (adapter != null) {
			MemoryManager.subtractUnsaved(this);
			adapter.clear();
			adapter = null;
		}
		super.release();
	}

	@Override
	public final void setView(View view) {
		super.setView(view);
		if (stream != null && view instanceof TabTimeline) {
			stream.setTimeline((TabTimeline) view);
		}
	}

	/**
	 * Closes the user stream. With notify, the host's stream icon shows it disconnected first;
	 * otherwise the icon is left alone, as when the account is not the one shown.
	 */
	public final void cancelRefresh(boolean notify) {
		if (stream != null) {
			if (notify && stream.listener != null) {
				stream.listener.setTimelineAdapter(ConnectionState.DISCONNECTED);
			}
			stream.stopStream();
			stream = null;
		}
	}

	/**
	 * Holds back the user stream's tweets until flush: meanwhile the first one makes the page load
	 * newer tweets, which fills what came in while the timeline was not followed.
	 */
	public final void stopRefreshing() {
		if (stream != null) {
			stream.setLoaded(false);
		}
	}

	/**
	 * Lets the user stream's tweets into the adapter again, the held-back ones first.
	 */
	public final void flush() {
		if (stream != null && adapter != null) {
			stream.setLoaded(true);
		}
	}

	public final TimelineType getTimelineType() {
		return timelineType;
	}

	public final TweetAdapter getAdapter() {
		return adapter;
	}

	public final void setAdapter(TweetAdapter adapter) {
		this.adapter = adapter;
		if (stream != null) {
			stream.setAdapter(adapter);
		}
	}

	public final User getUser() {
		return user;
	}

	public final UserList getUserList() {
		return userList;
	}

	public final String getSearchQuery() {
		return searchQuery;
	}

	public final SearchLanguage getPrefs() {
		return prefs;
	}

	/**
	 * Nothing in the app picks a place, so searches are not limited to one.
	 */
	public final Location getLocation() {
		return null;
	}

	public final String getTitle() {
		return title;
	}

	public final TimelineElement getTweet() {
		return tweet;
	}

	public final long getAccountId() {
		return getId2();
	}

	public final int getTabIndex() {
		return getType();
	}

	/**
	 * 0 for the root of a page, then one more for each timeline pushed above it.
	 */
	public final int getTabStackDepth() {
		return getGroup();
	}

	public final long getLastReadId() {
		return lastReadId;
	}

	public final void setLastReadId(long lastReadId) {
		this.lastReadId = lastReadId;
	}

	public final long getLastSeenId() {
		return lastSeenId;
	}

	public final void setLastSeenId(long lastSeenId) {
		this.lastSeenId = lastSeenId;
	}

	public final long getLastUpdated() {
		return lastUpdated;
	}

	public final void setRefreshListener(CachedRateLimitStatus rateLimit) {
		this.rateLimit = rateLimit;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Marks the timeline loaded, so its page does not fill it from the saved home timeline.
	 */
	public final void markLoaded() {
		loaded = true;
	}

	public final int getUnreadCount() {
		return unreadCount;
	}

	public final void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	/**
	 * A tweet newer than the newest one received before it is unread. Only home, mentions and DMs
	 * count unread tweets, and only once they have received one.
	 */
	public final boolean isUnread(TimelineElement element) {
		return isCounted() && latestId > 0 && element.getTweetId() > latestId;
	}

	/**
	 * False for an element a mute hides.
	 */
	public final boolean accepts(TimelineElement element) {
		return !MuteEntry.applyMute(context, getId2(), element);
	}

	/**
	 * Counts the unread rows a mute does not hide and shows the count on the host. Runs after
	 * every load, so it also stamps the last update.
	 */
	public final void countUnread() {
		int count = 0;
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				TimelineElement element = (TimelineElement) adapter.getItem(i);
				if (element.isUnread() && !element.isMuted()) {
					count++;
				}
			}
		}
		unreadCount = count;
		lastUpdated = System.currentTimeMillis();
		TabViewHost host = TabViewActivity.getInstance();
		if (host != null) {
			host.updateUnreadCount(timelineType);
		}
	}

	/**
	 * Clears every unread mark. The host shows the count at the next countUnread.
	 */
	public final void markAllRead(Context context) {
		unreadCount = 0;
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			((TimelineElement) adapter.getItem(i)).setUnread(false);
		}
		if (adapter.getCount() > 0) {
			updateLatestId(((TimelineElement) adapter.getItem(0)).getTweetId(), context);
		}
	}

	/**
	 * Keeps the newest id received; home, mentions and DMs save it for the next start.
	 */
	public final void updateLatestId(long id, Context context) {
		if (id <= latestId) {
			return;
		}
		latestId = id;
		if (isCounted()) {
			getSavedIds(context, getId2()).edit().putLong(timelineType.name(), id).commit();
		}
	}

	/**
	 * Forgets the ids, saved and held, so the next fetch starts again from the newest tweets.
	 */
	public final void resetSavedSinceId() {
		lastReadId = 0;
		lastSeenId = 0;
		latestId = 0;
		visible = true;
		if (isCounted()) {
			getSavedIds(context, getId2()).edit().remove(timelineType.name()).commit();
		}
	}

	/**
	 * Forgets the saved ids of all timelines of an account.
	 */
	public static void clearSinceIds(Account account, Context con) {
		getSavedIds(con, account.getId()).edit().clear().commit();
	}

	/**
	 * Applies a detail dialog's action to the rows of the same tweet: a retweet shares the
	 * original's favourite and retweet state, and a deleted tweet leaves with its retweets.
	 */
	public final void updateTweet(TimelineElement target, TweetAction action) {
		if (adapter == null) {
			return;
		}
		long targetId = target.isRT() ? target.getRtId() : target.getTweetId();
		synchronized (adapter) {
			for (int i = adapter.getCount() - 1; i >= 0; i--) {
				TimelineElement element = (TimelineElement) adapter.getItem(i);
				long id = element.isRT() ? element.getRtId() : element.getTweetId();
				if (element.isBlank() || id != targetId) {
					continue;
				}
				if (action == TweetAction.FAVORIRE || action == TweetAction.DESTROY_FAVORITE) {
					element.setFavorited(target.isFavorited());
				} else if (action == TweetAction.RETWEET || action == TweetAction.DELETE_RETWEET) {
					element.setRetweetedByMe(target.isRetweetedByMe(), target.getRetweetedByMeId());
				} else if (action == TweetAction.DELETE) {
					adapter.remove(element);
					MemoryManager.subtractCount(1);
				}
			}
		}
		adapter.notifyDataSetChanged();
		countUnread();
	}

	private boolean isCounted() {
		return timelineType == TimelineType.HOME_TL || timelineType == TimelineType.MENTIONS
				|| timelineType == TimelineType.DM;
	}

	/**
	 * The saved ids of an account, one per timeline type.
	 */
	private static SharedPreferences getSavedIds(Context context, long accountId) {
		return context.getSharedPreferences("since_id_" + accountId, Context.MODE_PRIVATE);
	}
}
