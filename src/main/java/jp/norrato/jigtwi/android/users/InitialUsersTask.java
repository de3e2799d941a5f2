/*
 * Loads the first page of a users tab off the UI thread and replaces the list contents with it.
 * loadUsers runs in doInBackground and picks the request by the tab's list type, writing paging
 * state (cursor, full id array, offset) back into the UsersTab. onLoaded then runs on the UI
 * thread: it refills the adapter, hides the load-more row once nothing remains, and passes any
 * stored TwitterException to the ErrorListener. Apart from the returned list, the exception field
 * is the only value handed from the background thread to onLoaded.
 */
package jp.norrato.jigtwi.android.users;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.timeline.TimelineUser;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.IDs;
import twitter4j.PagableResponseList;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * ユーザー一覧タブの初期化時にユーザー取得、ユーザーリスト更新を行うAsyncTask
 */
public final class InitialUsersTask extends UserListTask {
	/**
	 * Set on the background thread when a request fails and read in onLoaded, so the error is
	 * reported on the UI thread.
	 */
	private TwitterException exception = null;
	private ErrorListener errorListener;

	@Override
	protected final Object doInBackground(Object[] params) {
		return loadUsers();
	}

	@Override
	protected final void onPostExecute(Object result) {
		onLoaded((List) result);
	}

	public InitialUsersTask(ListView listView, UsersTab tab, Twitter twitter,
			TabUsers tabUsers, ErrorListener errorListener) {
		super(listView, tab, twitter, tabUsers);
		this.errorListener = errorListener;
	}

	@Override
	protected final List loadUsers() {
		DebugLog.verboseMark();
		int type = tab.getType3();
		User sourceUser = tab.getUser();
		long sourceUserId = 0;
		String sourceUserName = null;
		long statusId = 0;
		if (sourceUser != null) {
			sourceUserId = tab.getUser().getId();
			sourceUserName = tab.getUser().getScreenName();
			statusId = tab.getStatusId();
		}
		List list = null;
		try {
			// Search results are paged by page number: a full page of 20 means page 2 may exist,
			// while fewer results mark the end as cursor 0.
			if (type == UserListType.SEARCH) {
				String searchQuery = tab.getSearchQuery();
				list = twitter.searchUsers(searchQuery, 1);
				if (list.size() >= 20) {
					tab.setCursor(2);
				} else {
					tab.setCursor(0);
				}
			} else if (type == UserListType.FRIENDS) {
				IDs ids = null;
				// A positive user id selects the id-based request; otherwise the screen name is
				// used.
				if (sourceUserId > 0) {
					ids = twitter.getFriendsIDs(sourceUserId, -1);
				} else {
					ids = twitter.getFriendsIDs(sourceUserName, -1);
				}
				// Only the first 100 ids are looked up now. Storing the whole array with offset
				// 100 lets PendingUsersTask fetch the rest of this page before the cursor is
				// followed; for example, 250 ids show 100 users and leave ids 100..199 as the next
				// batch.
				if (ids != null && ids.getIDs().length > 0) {
					long[] idsBatch = takeIdBatch(ids);
					ResponseList users = twitter.lookupUsers(idsBatch);
					list = matchUsersById(idsBatch, users);
				}
				tab.setIds(ids.getIDs());
				tab.setOffset(100);
				tab.setCursor(ids.getNextCursor());
			} else if (type == UserListType.FOLLOWERS) {
				IDs ids = null;
				if (sourceUserId > 0) {
					ids = twitter.getFollowersIDs(sourceUserId, -1);
				} else {
					ids = twitter.getFollowersIDs(sourceUserName, -1);
				}
				if (ids != null && ids.getIDs().length > 0) {
					long[] idsBatch = takeIdBatch(ids);
					ResponseList users = twitter.lookupUsers(idsBatch);
					list = matchUsersById(idsBatch, users);
				}
				tab.setIds(ids.getIDs());
				tab.setOffset(100);
				tab.setCursor(ids.getNextCursor());
			} else if (type == UserListType.LIST_MEMBERS) {
				// List members come as a pageable list, and its next cursor is saved for
				// MoreUsersTask.
				list = twitter.getUserListMembers(tab.getUserList().getId(), -1);
				tab.setCursor(((PagableResponseList) list).getNextCursor());
			} else if (type == UserListType.RETWEETS) {
				// Retweeters are the users of the retweet statuses, and statuses without a user
				// are skipped; this branch sets no cursor.
				ResponseList statuses = twitter.getRetweets(statusId);
				if (statuses != null && statuses.size() > 0) {
					list = new ArrayList<User>();
					for (twitter4j.Status status : (List<twitter4j.Status>) statuses) {
						if (status.getUser() != null) {
							list.add(status.getUser());
						}
					}
				}
			}
		} catch (TwitterException e) {
			// Whatever list was assigned before the failure is still returned; the exception is
			// kept for onLoaded.
			this.exception = e;
			DebugLog.logException(e);
		}
		return list;
	}

	@Override
	protected final void onLoaded(List list) {
        // A null list leaves the existing rows as they are, while a non-null list replaces them
        // all.
        if (list != null) {
    		UserListAdapter adapter = getUserAdapter();
    	    adapter.clear();
    		for (int i = 0; i < list.size(); i++) {
                TimelineUser user = new TimelineUser((User) list.get(i));
    			adapter.add(user);
    		}
        }
		getUserAdapter().notifyDataSetChanged();
		int type = tab.getType3();
		if (type == UserListType.FRIENDS ||
				type == UserListType.FOLLOWERS) {
			// For friends and followers, the end comes only when no ids remain past the offset and
			// the cursor is 0; the other types depend on the cursor alone.
			if (tab.getIds().length == 0 &&
					tab.getCursor() == 0) {
				// もう読み込む対象がないなら読み込みを止めるためにメッセージをリストから消す
				tabUsers.hideNextLoad();
			}
		} else {
			if (tab.getCursor() == 0) {
				// もう読み込む対象がないなら読み込みを止めるためにメッセージをリストから消す
				tabUsers.hideNextLoad();
			}
		}
		tabUsers.setTabState(tab);
		// An error is reported instead of the empty header, so a failed load does not also show
		// the empty message.
		if (exception != null) {
			errorListener.onError(exception);
		} else if (list == null) {
	        tabUsers.showEmptyHeader();
		}
		// Runs last, so the footer returns to idle after the tab state has been saved.
		super.onLoaded(list);
	}
}
