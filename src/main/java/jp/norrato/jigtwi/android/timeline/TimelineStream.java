/*
 * Connects an account's twitter4j user stream to a timeline tab: each received tweet is inserted
 * at the top of the adapter on the main thread, and the connection state is reported to a
 * StreamStateListener. startStream opens the stream, or with no network retries after a minute.
 * onConnect and onDisconnect update the ConnectionState and post it to the listener. Tweets that
 * arrive before setLoaded(true) are queued and replayed afterwards. stopStream shuts the stream
 * down and nulls the handler and references. Each posting path checks the handler first, so
 * callbacks arriving after a stop post nothing.
 */
package jp.norrato.jigtwi.android.timeline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import twitter4j.ConnectionLifeCycleListener;
import twitter4j.DirectMessage;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserStreamAdapter;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.StreamStateListener;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.AppInfo;
import jp.norrato.jigtwi.android.util.DebugLog;

public final class TimelineStream extends UserStreamAdapter implements
		ConnectionLifeCycleListener {

	private TwitterStream stream;

	Handler handler;

	StreamStateListener listener;

	TabTimeline timeline;

	TweetAdapter adapter;

	TweetTimeline settings;

	Account account;

	Context context;

	private boolean loaded;

	/**
	 * Tweets received while not loaded; a new list is made on each startStream and on each flush
	 * in setLoaded.
	 */
	private List pendingElements;

	/**
	 * Null until startStream first runs. It is written from stream callbacks and read by the
	 * runnable that postStateChange posts.
	 */
	ConnectionState state;

	/**
	 * The user stream of the account, opened with the account's credentials. Its events come here,
	 * and the state goes to the listener on the main thread.
	 */
	public TimelineStream(final TweetTimeline settings, final Account account,
			final StreamStateListener listener, final Context context) {
		this.settings = settings;
		this.account = account;
		this.listener = listener;
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		stream = new TwitterStreamFactory().getInstance(account.getTwitter().getAuthorization());
		stream.addListener(this);
		stream.addConnectionLifeCycleListener(this);
	}

	/**
	 * While not loaded, tweets are buffered and the timeline is asked to load. Once loaded, the
	 * buffered tweets are delivered and the following ones go straight into the adapter.
	 */
	public synchronized void setLoaded(final boolean loaded) {
		this.loaded = loaded;
		if (loaded && pendingElements != null) {
			final List elements = pendingElements;
			pendingElements = new ArrayList();
			for (Object element : elements) {
				deliverElement((TimelineElement) element);
			}
		}
	}

	public synchronized void setTimeline(final TabTimeline tab) {
		timeline = tab;
	}

	public synchronized void setAdapter(final TweetAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Does nothing while CONNECTED. Otherwise it clears the loaded flag and the queue so that
	 * tweets arriving before the next load are buffered, and the state stays RECONNECTING until
	 * onConnect.
	 */
	public synchronized void startStream() {
		DebugLog.verbose("mStatus = " + state);
		if (state == ConnectionState.CONNECTED) {
			DebugLog.verbose("\u63a5\u7d9a\u6e08\u307f\u306a\u306e\u306bstartUserStream\u304c\u547c\u3070\u308c\u3066\u3057\u307e\u3063\u305f");
			return;
		}

		if (AppInfo.isNetworkAvailable(context)) {
			DebugLog.verboseMark();
			loaded = false;
			pendingElements = new ArrayList();
			state = ConnectionState.RECONNECTING;
			stream.user();
		} else {
			state = ConnectionState.DISCONNECTED;
			// No network gives DISCONNECTED and a retry in 60 seconds. The retry calls startStream
			// again, which schedules another retry for as long as the network stays down.
			scheduleReconnect();
		}
		postStateChange();
	}

	private void scheduleReconnect() {
		if (handler == null) return;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (handler != null) {
					startStream();
				}
			}
		}, 1000 * 60);
	}

	public synchronized void stopStream() {
		if (account != null) {
			DebugLog.verbose(account.getScreenName());
		}

		if (handler != null) {
			// Removing all pending callbacks cancels scheduled reconnects and queued deliveries
			// before the fields they read are nulled.
			handler.removeCallbacksAndMessages(null);
		}

		handler = null;
		stream.shutdown();

		timeline = null;
		settings = null;
		listener = null;

		context = null;
		account = null;
		stream = null;
	}

	/**
	 * The listener and the state are read when the runnable runs, so the latest state is reported
	 * and nothing is reported after stopStream.
	 */
	private void postStateChange() {
		if (handler == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.setTimelineAdapter(state);
				}
			}
		});
	}

	// ************************************************//
	// ツイート受信時の処理
	// ************************************************//
	@Override
	public synchronized void onStatus(final Status status) {
		if (status == null) return;
		// Streamed tweets start unread and marked for the insert animation.
		final TimelineElement element = new TimelineElement(status, settings);
		element.setUnread(true);
		element.setShouldInsertAnimation(true);
		deliverElement(element);
	}

	private synchronized void deliverElement(final TimelineElement element) {
		if (handler == null) return;
		if (loaded) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					boolean inserted = false;

					final PullToRefreshListView listView;
					if (timeline != null) {
						listView = (PullToRefreshListView) timeline
								.findViewById(R.id.ptr_list);
					} else {
						listView = null;
					}
					int keepChildPosition = -1; // 相対位置は保持しておく
					int keepChildTop = 0;

					// Records the scroll position before inserting: it scans rows from the top at
					// mid-width for the first adapter position above 0, and takes the first
					// child's top as the offset. When the second child sits at top 0, the offset
					// is 0.
					if (listView != null && adapter.getCount() > 0
							&& listView.getChildCount() >= 2) {
						for (int i = 0; i < listView.getHeight(); i++) {
							keepChildPosition = listView
									.pointToPosition(listView.getWidth() / 2, i);
							if (keepChildPosition > 0) break;
						}
						keepChildTop = listView.getChildAt(0).getTop();
						// 保持できない場合は常に上端
						if (listView.getChildAt(1).getTop() == 0) keepChildTop = 0;
					}

					// Duplicates are checked only against the first 10 rows. A match is not
					// inserted again, and a matching row flagged as unreceived has that flag
					// cleared.
					synchronized (adapter) {
						for (int i = 0; i < 10 && i < adapter.getCount(); i++) {
							final TimelineElement e = (TimelineElement) adapter
									.getItem(i);
							if (e.getTweetId() == element.getTweetId()) { // 既にツイートがあるので更新
								inserted = true;
								if (e.isUnreceivedTweet()) { // 過去の受け取り失敗風ツイートから復旧
									e.setIsUnreceivedTweet(false);
								}
								break;
							}
						}

						if (!inserted) {
							// A muted tweet is still inserted, but as already read.
							if (MuteEntry.isElementMuted(context,
									account.getId(), element)) { // ミュートフィルタが有効
								element.setUnread(false);
							}
							adapter.insert(element, 0);
						}
					}

					MemoryManager.addCount(1);
					adapter.notifyDataSetChanged();
					if (listView != null) listView.resetBothStates();
					if (listView != null) {
						// A position of 1 keeps the list at the top. A deeper position moves down
						// by one when a row was inserted, so position 5 becomes 6 at the same
						// offset and the visible rows stay put. If every row from 1 up to the kept
						// position is muted, the list jumps to the top instead.
						if (keepChildPosition == 1) { // リスト最上端では常に最上端のまま
							listView.setSelectionFromTop(1, 0);
						} else if (keepChildPosition > 1) {
							boolean isTopMuted = false;
							for (int i = 1; i < adapter.getCount(); i++) {
								if (i >= keepChildPosition) {
									break;
								}
								if (((TimelineElement) adapter.getItem(i))
										.isMuted()) {
									if (i == keepChildPosition - 1) {
										isTopMuted = true;
									}
								} else {
									break;
								}
							}

							if (isTopMuted) {
								listView.setSelectionFromTop(1, 0);
							} else {
								listView.setSelectionFromTop(keepChildPosition
										+ (inserted ? 0 : 1), keepChildTop
										);
							}
						}
					}

					// The unread count grows only when a new row was inserted, and is then
					// recounted. The latest id is updated in both cases.
					if (!inserted) {
						settings.setUnreadCount(settings.getUnreadCount() + 1);
					}
					settings.countUnread();
					settings.updateLatestId(element.getTweetId(), context);

					// The last read id walks the first 6 rows and stops at a blank separator. If
					// rows 0 to 2 are tweets and row 3 is blank, it ends at row 2's id. If row 0
					// is blank, the new tweet's id is kept.
					long lastreadId = element.getTweetId();
					for (int i = 0; i < 6 && i < adapter.getCount(); i++) {
						final TimelineElement e = (TimelineElement) adapter
								.getItem(i);
						if (e.isBlank()) {
							break; // 区切り以降の既読は設定しない
						}
						lastreadId = e.getTweetId();
					}
					settings.setLastReadId(lastreadId);
				}
			});
		} else {
			// While not loaded, the timeline is told its elements changed and the tweet is queued
			// for setLoaded.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (timeline != null) timeline.onElementChanged(false,
							null);
				}
			});
			pendingElements.add(element);
		}
	}

	// ************************************************//
	// その他のコールバック
	// ************************************************//
	@Override
	public void onTrackLimitationNotice(final int numberOfLimitedStatuses) {
		DebugLog.verbose("numberOfLimitedStatuses = "
				+ numberOfLimitedStatuses);
	}

	@Override
	public synchronized void onException(final Exception ex) {
		DebugLog.logException(ex);
	}

	@Override
	public synchronized void onStallWarning(final StallWarning warning) {
		DebugLog.verbose(warning);
	}

	@Override
	public void onBlock(final User source, final User blockedUser) {
	}

	@Override
	public void onCleanUp() {
		DebugLog.verboseMark();
	}

	@Override
	public void onConnect() {
		DebugLog.verboseMark();
		state = ConnectionState.CONNECTED;
		postStateChange();
	}

	@Override
	public void onDeletionNotice(final long directMessageId,
	                             final long userId) {
	}

	@Override
	public void onDeletionNotice(final StatusDeletionNotice statusDeletionNotice) {
	}

	@Override
	public void onDirectMessage(final DirectMessage directMessage) {
	}

	@Override
	public void onDisconnect() {
		DebugLog.verboseMark();
		// With network up, only the RECONNECTING state is posted. Without network, the stream is
		// shut down, DISCONNECTED is posted and a reconnect is scheduled a minute later.
		if (AppInfo.isNetworkAvailable(context)) {
			state = ConnectionState.RECONNECTING;
			postStateChange();
		} else {
			stream.shutdown();
			state = ConnectionState.DISCONNECTED;
			postStateChange();
			scheduleReconnect();
		}
	}

	@Override
	public void onFavorite(final User source, final User target,
	                       final Status favoritedStatus) {
	}

	@Override
	public void onFollow(final User source, final User followedUser) {
	}

	@Override
	public void onFriendList(final long[] friendIds) {
	}

	@Override
	public void onScrubGeo(final long userId, final long upToStatusId) {
	}

	@Override
	public void onUnblock(final User source, final User unblockedUser) {
	}

	@Override
	public void onUnfavorite(final User source, final User target,
	                         final Status unfavoritedStatus) {
	}

	@Override
	public void onUserListCreation(final User listOwner, final UserList list) {
	}

	@Override
	public void onUserListDeletion(final User listOwner, final UserList list) {
	}

	@Override
	public void onUserListMemberAddition(final User addedMember,
	                                     final User listOwner, final UserList list) {
	}

	@Override
	public void onUserListMemberDeletion(final User deletedMember,
	                                     final User listOwner, final UserList list) {
	}

	@Override
	public void onUserListSubscription(final User subscriber,
	                                   final User listOwner, final UserList list) {
	}

	@Override
	public void onUserListUnsubscription(final User subscriber,
	                                     final User listOwner, final UserList list) {
	}

	@Override
	public void onUserListUpdate(final User listOwner, final UserList list) {
	}

	@Override
	public void onUserProfileUpdate(final User updatedUser) {
	}

}
