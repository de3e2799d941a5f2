package jp.norrato.jigtwi.android.timeline;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabPage;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.dl_img.BackgroundImageTask;
import jp.norrato.jigtwi.android.dl_img.ImageEntry;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.tweetdetail.DirectMessageDialog;
import jp.norrato.jigtwi.android.tweetdetail.TweetDetailDialog2;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ListScrollController;
import jp.norrato.jigtwi.android.view.ScrollPositionHandler;

import twitter4j.TwitterException;

/**
 * Tab page showing a TweetTimeline in a pull-to-refresh list: pulling down loads newer tweets,
 * pulling up loads older ones, and a tap on a gap row fills the gap.
 */
public class TabTimeline extends TabPage implements ScrollPositionHandler {

	TweetTimeline timeline;
	PullToRefreshListView listView;
	TweetAdapter adapter;
	AppDialog errorDialog;
	/**
	 * The running newer-tweets load, so a stream notice does not start a second one.
	 */
	private NewerTweetsTask refreshTask;

	public TabTimeline(Context context) {
		super(context);
	}

	public TabTimeline(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabTimeline(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void setupContent() {
		timeline = (TweetTimeline) tabInfo;
		setupTitleBar();
		listView = (PullToRefreshListView) findViewById(R.id.ptr_list);
		// The adapter lives in the timeline, so a rebuilt page shows the tweets already loaded.
		adapter = timeline.getAdapter();
		if (adapter == null) {
			adapter = new TweetAdapter(this, context, new ArrayList(), timeline.getTimelineType(),
					tabHost, getAccount(), tabInfo.getType());
			timeline.setAdapter(adapter);
		} else {
			adapter.setTabTimeline(this);
		}
		listView.setAdapter(adapter);
		listView.setRefreshListener(new TimelineObserver() {
			@Override
			public void onRefresh() {
				loadNewer(true, null);
			}
		});
		listView.setLoadMoreListener(new TimelineCallback() {
			@Override
			public void onLoadMore() {
				loadOlder();
			}
		});
		// With auto next load on, a scroll that stops at the footer loads the older page as a pull
		// up would.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && AppPreferences.isAutoNextLoad()
						&& listView.getCount() > 2
						&& listView.getLastVisiblePosition() == listView.getCount() - 1
						&& listView.pullState != PullToRefreshListView.DO_PULL_BUTTON && timeline.isVisible()
						&& timeline.getTimelineType() != TimelineType.CONVERSATION) {
					listView.showFooterRefreshing();
					listView.onLoadMoreRequested();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		if (timeline.getTimelineType() == TimelineType.CONVERSATION) {
			listView.hideHeader();
			listView.hideFooter();
		} else if (!timeline.isVisible()) {
			listView.disableFooter();
		}
		loadImage();
		timeline.start2();

		boolean restored = false;
		if (!timeline.isLoaded()) {
			timeline.markLoaded();
			restored = restoreHomeTimeline();
		}
		if (restored || adapter.getCount() == 0) {
			if (timeline.getTimelineType() == TimelineType.CONVERSATION) {
				adapter.add(timeline.getTweet());
				loadConversation();
			} else {
				listView.startRefreshing();
				loadNewer(false, null);
			}
		}
	}

	/**
	 * A root timeline has no bar. A pushed one shows its title, beside the back button that closes
	 * it.
	 */
	private void setupTitleBar() {
		View bar = findViewById(R.id.tab_timeline_ptr_bar_bg);
		if (tabInfo.getGroup() == 0) {
			bar.setVisibility(View.GONE);
			return;
		}
		bar.setVisibility(View.VISIBLE);
		String title = timeline.getTitle();
		TimelineType type = timeline.getTimelineType();
		if (title != null) {
			// given by the caller
		} else if (type == TimelineType.USER_TL) {
			title = getString(R.string.tab_timeline_bar_user_tl, timeline.getUser().getScreenName());
		} else if (type == TimelineType.FAVOURITES) {
			title = getString(R.string.tab_timeline_bar_favourites, timeline.getUser().getScreenName());
		} else if (type == TimelineType.RETWEETS_OF_ME) {
			title = getString(R.string.tab_timeline_bar_retweets_of_me);
		} else if (type == TimelineType.LIST) {
			title = getString(R.string.tab_timeline_bar_list, timeline.getUserList().getFullName());
		} else if (type == TimelineType.SEARCH) {
			title = getString(R.string.tab_timeline_bar_search, timeline.getSearchQuery());
		} else if (type == TimelineType.CONVERSATION) {
			title = getString(R.string.tab_timeline_bar_conversation);
		}
		((TextView) findViewById(R.id.tab_timeline_ptr_bar)).setText(title);
	}

	/**
	 * Fills the home timeline from the tweets saved at the last pause, when they are less than a
	 * day old. The next fetch then asks from the sixth of them, so it meets them.
	 */
	private boolean restoreHomeTimeline() {
		if (timeline.getTimelineType() != TimelineType.HOME_TL || tabInfo.getGroup() != 0) {
			return false;
		}
		TimelineElement[] elements = TimelineElement.loadHomeTL(context, tabInfo.getId2(),
				System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
		if (elements == null || elements.length == 0) {
			return false;
		}
		synchronized (adapter) {
			for (int i = 0; i < elements.length; i++) {
				adapter.add(elements[i]);
			}
		}
		timeline.setLastReadId(elements[Math.min(5, elements.length - 1)].getTweetId());
		timeline.setLastSeenId(elements[elements.length - 1].getTweetId());
		adapter.notifyDataSetChanged();
		timeline.countUnread();
		return true;
	}

	/**
	 * Fetches the tweets newer than the held ones. A pull to refresh marks the held ones read;
	 * anchor, when given, is put in as well.
	 */
	final void loadNewer(boolean pullToRefresh, TimelineElement anchor) {
		if (timeline.getTimelineType() == TimelineType.CONVERSATION) {
			tabHost.restoreState();
			return;
		}
		refreshTask = new NewerTweetsTask(listView, timeline, getAccount(), context,
				pullToRefresh, new TimelineCallback2() {
					@Override
					public void onComplete() {
						tabHost.restoreState();
						timeline.flush();
						// A user's background is found among the user's tweets, so it is loaded
						// again once they are in.
						if (timeline.getUser() != null) {
							loadImage();
						}
					}

					@Override
					public void onError(TwitterException te) {
						showError(te);
					}
				}, anchor);
		refreshTask.execute();
	}

	/**
	 * Fetches the page below the oldest tweet held.
	 */
	final void loadOlder() {
		new TimelineLoader(listView, timeline, getAccount(), context, new TimelineLoadListener() {
			@Override
			public void onComplete() {
			}

			@Override
			public void onError(TwitterException te) {
				showError(te);
			}
		}).execute();
	}

	/**
	 * Follows the replies up from the last tweet shown, one tweet per request, up to a page.
	 */
	private void loadConversation() {
		TimelineElement last = (TimelineElement) adapter.getItem(adapter.getCount() - 1);
		final long inReplyToId = last.getInReplyToStatusId();
		if (inReplyToId <= 0 || adapter.getCount() >= AppPreferences.getTweetCount()) {
			return;
		}
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return getTwitter().showStatus(inReplyToId);
				} catch (TwitterException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof twitter4j.Status) {
					adapter.add(new TimelineElement((twitter4j.Status) result, timeline));
					MemoryManager.addCount(1);
					adapter.notifyDataSetChanged();
					loadConversation();
				} else {
					showError((TwitterException) result);
				}
			}
		}.execute();
	}

	final void showError(TwitterException e) {
		DebugLog.logException(e);
		errorDialog = DialogFactory.newErrorDialog(context, getString(R.string.tab_timeline_get_error),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						errorDialog.dismiss();
					}
				});
		errorDialog.show();
	}

	/**
	 * Opens the detail of a row. In multi-reply mode a tap picks the row or drops it instead.
	 */
	public final void onItemClick(int position) {
		TimelineElement element = (TimelineElement) adapter.getItem(position);
		if (element.isBlank()) {
			return;
		}
		if (tabHost.isAccountSet()) {
			TabViewActivity activity = (TabViewActivity) context;
			if (tabHost.isTabOpen(Long.valueOf(element.getTweetId()))) {
				activity.removeMultiReplyTarget(Long.valueOf(element.getTweetId()));
			} else {
				activity.addMultiReplyTarget(element);
			}
			adapter.notifyDataSetChanged();
			return;
		}
		if (element.getType() == ElementType.DIRECT_MESSAGE) {
			new DirectMessageDialog(context, tabHost, getAccount(), tabInfo.getType(), element).show();
		} else if (timeline.getTimelineType() == TimelineType.RETWEETS_OF_ME) {
			// The footer-only dialog shows the retweet count, which lists the retweeters.
			new TweetDetailDialog2(context, tabHost, getAccount(), tabInfo.getType(), element, (byte) 0).show();
		} else {
			new TweetDetailDialog2(context, tabHost, getAccount(), tabInfo.getType(), element).show();
		}
	}

	/**
	 * Fills the gap the blank row at position stands for.
	 */
	public final void onBlankClick(int position) {
		final TimelineElement blank = (TimelineElement) adapter.getItem(position);
		if (blank.isBlankLoading()) {
			return;
		}
		blank.setBlankLoading(true);
		adapter.notifyDataSetChanged();
		new OlderTweetsTask(listView, timeline, getAccount(), context, blank.getBlankMaxId(),
				new TimelineCallback2() {
					@Override
					public void onComplete() {
						blank.setBlankLoading(false);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onError(TwitterException te) {
						showError(te);
					}
				}).execute();
	}

	/**
	 * The reload button loads newer tweets as a pull to refresh does.
	 */
	@Override
	public final void onCreatePage() {
		if (timeline.getTimelineType() != TimelineType.CONVERSATION) {
			listView.startRefreshing();
		}
		loadNewer(true, null);
	}

	/**
	 * Told of a new tweet, or by the stream that tweets came, the page loads the newer tweets,
	 * unless a load is running and there is no tweet to put in.
	 */
	@Override
	public final void onElementChanged(boolean itemAdded, TimelineElement element) {
		if (element == null && refreshTask != null
				&& refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		loadNewer(false, element);
	}

	/**
	 * A user's timeline shows the background of that user; the others the account's.
	 */
	@Override
	public final void loadImage() {
		if (timeline.getUser() == null) {
			super.loadImage();
		} else if (AppPreferences.isPictureBackground()) {
			new BackgroundImageTask(this).execute();
		}
	}

	/**
	 * The background of the timeline's user, from the user's tweets held; null before they come.
	 */
	public final ImageEntry getBackgroundEntry() {
		return BackgroundImageTask.findUserBackground(getAccount(), timeline.getUser(),
				adapter.getItemList());
	}

	/**
	 * The picture shown behind the rows, if any.
	 */
	public final Bitmap getBackgroundImage() {
		return backgroundBitmap != null ? backgroundBitmap : overlayBitmap;
	}

	/**
	 * Puts up the background picture made for the orientation now: the full one in portrait, the
	 * thumbnail in landscape.
	 */
	public final void resetLayout() {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyBackgroundBitmap();
		} else {
			applyOverlayBitmap();
		}
	}

	public final TweetAdapter getTweetAdapter() {
		return adapter;
	}

	@Override
	public final void onStartPage() {
		new ListScrollController(tabInfo, listView).onStartPage();
	}

	@Override
	public final void onStopPage() {
		new ListScrollController(tabInfo, listView).onStopPage();
	}

	@Override
	public final void recycle() {
		tabInfo.stop();
	}
}
