/*
 * Loads an older page of a tab's timeline and appends it to the tab's adapter. doInBackground
 * calls fetchTimeline, which picks the API call by timeline type, pages below the tab's last seen
 * id and converts the response into TimelineElement objects. onPostExecute then hands that array
 * to deliverElements. fetchTimeline records failures in lastException, and deliverElements uses it
 * to choose between the rate-limit error and the rate-limit toast. The tab's last seen id is
 * shared state: each fetch reads it for paging and moves it to the oldest element returned.
 */
package jp.norrato.jigtwi.android.timeline;

import android.content.Context;
import android.location.Location;

import java.util.List;

import twitter4j.DirectMessage;
import twitter4j.GeoLocation;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.User;

import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.DummyUser;
import jp.norrato.jigtwi.android.util.DebugLog;

public final class TimelineLoader extends TimelineTask {

	public TimelineLoader(PullToRefreshListView listView,
	                      TweetTimeline tab,
	                      Account account,
	                      Context context,
	                      TimelineLoadListener callback) {
		super(listView, tab, account, context);
		this.callback = callback;
	}

	@Override
	protected void deliverElements(final TimelineElement[] newList) {
		TimelineElement[] elements;
		// A failed fetch returns null, which becomes an empty array so that the counting, the
		// unread update, the toasts and the superclass call still run, with zero elements.
		if (newList == null) {
			elements = new TimelineElement[0];
		} else {
			elements = newList;
		}

		MemoryManager.addCount(elements.length);

		// アダプタに追加
		TweetAdapter adapter = getAdapter();
		int request = elements.length;
		// Adds happen under the adapter's lock because TimelineStream also locks the adapter while
		// inserting streamed tweets at the top.
		synchronized (adapter) {
			for (int i = 0; i < elements.length; i++) {
				adapter.add(elements[i]);
			}
		}
		getAdapter().notifyDataSetChanged();

		listView.refreshViews();

		tab.countUnread();

		if (lastException != null) {
			showRateLimitError();
		} else {
			showRateLimitToast(request);
		}

		// The retweets-of-me tab stays visible only while isNearLimit holds for this page's size;
		// otherwise the tab is hidden and the list footer is disabled.
		if (isRetweetsOfMe()) {
			if (isNearLimit(request)) {
				tab.setVisible(true);
			} else {
				tab.setVisible(false);
				listView.disableFooter();
			}
		}

		super.deliverElements(elements);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		final TimelineElement[] newList = fetchTimeline();
		return newList;
	}

	@Override
	protected void onPostExecute(Object result) {
		final TimelineElement[] newList = (TimelineElement[]) result;
		deliverElements(newList);
	}

	// *********************************************//
	// タイムライン取得処理
	// *********************************************//

	private TimelineElement[] fetchTimeline() {
		ResponseList<twitter4j.Status> statuses = null;
		ResponseList<DirectMessage> dmlist = null;
		List userlist = null;
		QueryResult searchres = null;

		try {
			// *********************************************//
			// データの取得処理
			// *********************************************//
			final Paging paging = new Paging();
			paging.setCount(AppPreferences.getTweetCount());

			// The max id is one below the last seen id so the oldest tweet already shown is not
			// fetched again; a last seen id of 1000 asks for ids up to 999.
			if (tab.getLastSeenId() > 0) {
				paging.setMaxId(tab.getLastSeenId() - 1);
			} else {
				// ステータスがあれば使用
				DebugLog.verbose("maxId\u306e\u53d6\u5f97\u5931\u6557!");
				// With no stored id, the id of the adapter's last item, the oldest one shown, is
				// stored and used instead.
				final int count = getAdapter().getCount();
				final long id = ((TimelineElement) getAdapter()
						.getItem(count - 1)).getTweetId();
				tab.setLastSeenId(id);
				paging.setMaxId(id - 1);
				DebugLog.verbose("count = " + count + "id = " + id);
			}

			if (type == TimelineType.HOME_TL) {

				statuses = primaryTwitter.getHomeTimeline(paging);

			} else if (type == TimelineType.MENTIONS) {
				statuses = secondaryTwitter.getMentionsTimeline(paging);

			} else if (type == TimelineType.DM) {
				// Direct messages fetch received and sent messages at half the usual count each,
				// merge them, and take the rate limit from the received list.
				paging.setCount(AppPreferences.getTweetCount() / 2);
				dmlist = primaryTwitter.getDirectMessages(paging);
				final List<DirectMessage> send = primaryTwitter
						.getSentDirectMessages(paging);
				userlist = DirectMessageMerger.merge(dmlist, send, true);
				setRateLimit(dmlist.getRateLimitStatus());

			} else if (type == TimelineType.LIST) {
				statuses = getTwitter().getUserListStatuses(
						tab.getUserList().getId(), paging);

			} else if (type == TimelineType.SEARCH) {
				// Search ignores the Paging object. It sets its own count and max id from the
				// stored last seen id, and if the tab has a location it limits results to a 3 km
				// radius around it.
				final Query query = new Query(tab.getSearchQuery());
				query.setLang(tab.getPrefs().getLanguageCode());
				query.setCount(AppPreferences.getTweetCount());
				final Location loc = tab.getLocation();
				if (loc != null) {
					query.setGeoCode(
							new GeoLocation(loc.getLatitude(),
									loc.getLongitude()), 3.0, Query.KILOMETERS);
				}
				query.setMaxId(tab.getLastSeenId() - 1);

				searchres = primaryTwitter.search(query);
				setRateLimit(searchres.getRateLimitStatus());

			} else if (type == TimelineType.USER_TL) {
				final User user = tab.getUser();
				// A DummyUser is looked up by screen name; any other user is looked up by numeric
				// id.
				if (user instanceof DummyUser) {
					statuses = primaryTwitter.getUserTimeline(
							user.getScreenName(), paging);
				} else {
					statuses = primaryTwitter.getUserTimeline(user.getId(),
							paging);
				}

			} else if (type == TimelineType.FAVOURITES) {
				final User user = tab.getUser();
				statuses = primaryTwitter.getFavorites(user.getId(), paging);

			} else if (tab.getTimelineType() == TimelineType.RETWEETS_OF_ME) {
				statuses = primaryTwitter.getRetweetsOfMe(paging);
			}
		} catch (final TwitterException ex) {
			// 失敗時はnullが入る
			DebugLog.logException(ex);
			// A TwitterException is kept and the code falls through to conversion. The lists are
			// still null there, so the method returns null. Other exceptions are wrapped and
			// return null at once. An OutOfMemoryError is only logged and leaves lastException
			// unchanged.
			lastException = ex;
		} catch (final Exception ex) {
			DebugLog.logException(ex);
			lastException = new TwitterException(ex.getMessage());
			return null;
		} catch (final OutOfMemoryError ex) {
			DebugLog.logException(ex);
		}

		// *********************************************//
		// タイムラインデータ生成
		// *********************************************//
		// 変換を実行
		TimelineElement[] tesList = null;
		// Results are tried in a fixed order: statuses, then the merged DM list, then search
		// results. The rate limit is taken from statuses only when the list is non-empty. The
		// status list is cleared once it has been converted.
		if (statuses != null && statuses.size() > 0) {
			setRateLimit(statuses.getRateLimitStatus());
			// ツイートに変換
			final List<TimelineElement> templist = TimelineElement
					.convertStatus(statuses, tab);
			tesList = templist.toArray(new TimelineElement[0]);
			statuses.clear();

		} else if (userlist != null && userlist.size() > 0) {
			// DMに変換
			final List<TimelineElement> templist = TimelineElement.convertDm(
					userlist, tab);
			tesList = templist.toArray(new TimelineElement[0]);

		} else if (searchres != null) {
			if (!searchres.getTweets().isEmpty()) {
				final List<TimelineElement> templist = TimelineElement
						.convertStatusSearch(searchres.getTweets(), tab);
				tesList = templist.toArray(new TimelineElement[0]);
			}
		}

		// The last element is the oldest, so its id becomes the last seen id for the next page.
		// When nothing was converted, null is returned and the id stays as it was.
		if (tesList != null && tesList.length > 0) {
			tab.setLastSeenId(tesList[tesList.length - 1].getTweetId());
		}

		return tesList;
	}
}
