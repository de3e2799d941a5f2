/*
 * Appends the next page of a users tab to the list, continuing from the cursor that an earlier
 * task left in the UsersTab. loadUsers runs in the background and sends that cursor to the
 * matching request, then stores the new cursor, id array and offset. onLoaded runs on the UI
 * thread and appends the users while keeping the top visible user in view. It hides the load row
 * once both the cursor and the pending ids are used up. Errors are only logged, and the method
 * then returns whatever list it had, usually null.
 */
package jp.norrato.jigtwi.android.users;

import android.widget.ListView;

import java.util.List;

import jp.norrato.jigtwi.android.timeline.TimelineUser;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.IDs;
import twitter4j.PagableResponseList;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * ユーザー一覧タブに次のページのユーザーを追加するためのタスク
 */
public final class MoreUsersTask extends UserListTask {

	@Override
	protected final Object doInBackground(Object[] params) {
		return loadUsers();
	}

	@Override
	protected final void onPostExecute(Object result) {
		onLoaded((List) result);
	}

	public MoreUsersTask(ListView listView, UsersTab tab, Twitter twitter,
			TabUsers tabUsers) {
		super(listView, tab, twitter, tabUsers);
	}

	@Override
	protected final List loadUsers() {
		DebugLog.verboseMark();
		int type = tab.getType3();
		User sourceUser = tab.getUser();
		long sourceUserId = 0;
		String sourceUserName = null;
		if (sourceUser != null) {
			sourceUserId = tab.getUser().getId();
			sourceUserName = tab.getUser().getScreenName();
		}
		// For search this is a page number (2 after the first load); for the other types it is the
		// API's next cursor.
		long cursor = tab.getCursor();
		List list = null;
		try {
			if (type == UserListType.SEARCH) {
				String searchQuery = tab.getSearchQuery();
				list = twitter.searchUsers(searchQuery, (int) cursor);
				// For example, cursor 2 with 20 results stores 3, while a short page stores 0 to
				// mark the end.
				if (list.size() >= 20) {
					tab.setCursor(cursor + 1);
				} else {
					tab.setCursor(0);
				}
			} else if (type == UserListType.FRIENDS) {
				IDs ids = null;
				if (sourceUserId > 0) {
					ids = twitter.getFriendsIDs(sourceUserId, cursor);
				} else {
					ids = twitter.getFriendsIDs(sourceUserName, cursor);
				}
				// The first 100 ids of the new page are looked up now; the rest are left to
				// PendingUsersTask through offset 100.
				long[] idsBatch = takeIdBatch(ids);
				ResponseList users = twitter.lookupUsers(idsBatch);
				list = matchUsersById(idsBatch, users);
				tab.setIds(ids.getIDs());
				tab.setOffset(100);
				tab.setCursor(ids.getNextCursor());
			} else if (type == UserListType.FOLLOWERS) {
				IDs ids = null;
				if (sourceUserId > 0) {
					ids = twitter.getFollowersIDs(sourceUserId, cursor);
				} else {
					ids = twitter.getFollowersIDs(sourceUserName, cursor);
				}
				long[] idsBatch = takeIdBatch(ids);
				ResponseList users = twitter.lookupUsers(idsBatch);
				list = matchUsersById(idsBatch, users);
				tab.setIds(ids.getIDs());
				tab.setOffset(100);
				tab.setCursor(ids.getNextCursor());
			} else if (type == UserListType.LIST_MEMBERS) {
				list = twitter.getUserListMembers(tab.getUserList().getId(), cursor);
				tab.setCursor(((PagableResponseList) list).getNextCursor());
			}
		} catch (TwitterException e) {
			DebugLog.logException(e);
		}
		return list;
	}

	@Override
	protected final void onLoaded(List list) {
        if (list != null) {
    		UserListAdapter adapter = getUserAdapter();
    		long userIdVisible = -1;
    		int visiblePos = -1;
    		// Scans pixel rows down the horizontal middle of the ListView to find the first
    		// position drawn at the top.
    		for (int i = 0; i < listView.getHeight(); i++) {
    			visiblePos = listView.pointToPosition(listView.getWidth() / 2, i);
    			if (visiblePos >= 0) {
    				if (visiblePos == 0) {
    					// 位置0はスクロール位置の調整に使わない
    					visiblePos = -1;
    				}
    				// 一番上に見えているユーザーの位置で描画後も同じユーザーが見えているようにスクロール位置を
    				// 調整する
    				break;
    			}
    		}
    		// Bounds are checked before reading, since the position found may not belong to an
    		// adapter item.
    		if (adapter.getCount() > 0 && visiblePos >= 0 && adapter.getCount() > visiblePos) {
    			userIdVisible = ((User) adapter.getItem(visiblePos)).getId();
    		}
    		// New users go to the end of the existing rows; nothing is cleared.
    		for (int i = 0; i < list.size(); i++) {
                TimelineUser user = new TimelineUser((User) list.get(i));
    			adapter.add(user);
    		}
    		// Friends and followers also count ids of the current page not yet looked up.
    		if (tab.getCursor() == 0 && tab.getIds().length == 0) {
    			// もう読み込む対象がないなら読み込みを止めるためにメッセージをリストから消す
    			tabUsers.hideNextLoad();
    		}
    		tabUsers.setTabState(tab);
    		// After appending, the list is searched for the remembered id and scrolled back to it;
    		// -1 means nothing was remembered, so the scroll position is left alone.
    		if (userIdVisible >= 0) {
    			for (int i = 0; i < adapter.getCount(); i++) {
    				if (((User) adapter.getItem(i)).getId() == userIdVisible) {
    					listView.setSelection(i);
    					break;
    				}
    			}
    		}
    		getUserAdapter().notifyDataSetChanged();
        }
		// A failed load (null) also switches the footer back to idle.
		super.onLoaded(list);
	}

}
