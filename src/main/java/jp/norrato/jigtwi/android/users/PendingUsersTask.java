/*
 * Looks up the remaining ids of the current friends or followers page, 100 at a time, and appends
 * the users to the list. The batch comes from UsersTab.getIds, which starts at the stored offset.
 * After a successful append the offset grows by 100, so the next run takes the following batch.
 * For other list types loadUsers returns null and onLoaded does nothing.
 */
package jp.norrato.jigtwi.android.users;

import android.widget.ListView;

import java.util.List;

import jp.norrato.jigtwi.android.timeline.TimelineUser;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * 読み込み待ちのフォロー、フォロワーのユーザーを読み込みユーザー一覧に加えるAsyncTask
 */
public final class PendingUsersTask extends UserListTask {

	@Override
	protected final Object doInBackground(Object[] params) {
		return loadUsers();
	}

	@Override
	protected final void onPostExecute(Object result) {
		onLoaded((List) result);
	}

	public PendingUsersTask(ListView listView, UsersTab tab, Twitter twitter,
			TabUsers tabUsers) {
		super(listView, tab, twitter, tabUsers);
	}


    @Override
	protected final List loadUsers() {
    	DebugLog.verboseMark();
    	// Empty when no ids remain past the offset; for example, 250 ids with offset 100 give ids
    	// 100..199.
    	long[] idsBatch = tab.getIds();
    	int type = tab.getType3();
		List list = null;
		try {
	    	if (type == UserListType.FRIENDS ||
	    			type == UserListType.FOLLOWERS) {
		    	ResponseList users = twitter.lookupUsers(idsBatch);
				list = matchUsersById(idsBatch, users);
	        }
		} catch (TwitterException e) {
			DebugLog.logException(e);
		}
		return list;
	}

	@Override
	protected final void onLoaded(List list) {
    	int type = tab.getType3();
    	if (type == UserListType.FRIENDS ||
    			type == UserListType.FOLLOWERS) {
    		// On a failed lookup the offset is left unchanged, so the same batch is tried again
    		// next time.
    		if (list == null) {
    			// Lets super.onLoaded switch the footer back to idle before returning.
    			super.onLoaded(list);
    			return;
    		}
    		UserListAdapter adapter = getUserAdapter();
    		long userIdVisible = -1;
    		int visiblePos = -1;
    		for (int i = 0; i < listView.getHeight(); i++) {
    			visiblePos = listView.pointToPosition(listView.getWidth() / 2, i);
    			if (visiblePos >= 0) {
    				// 一番上に見えているユーザーの位置で描画後も同じユーザーが見えているようにスクロール位置を
    				// 調整する
    				break;
    			}
    		}
    		if (adapter.getCount() > 0 && visiblePos >= 0 &&
    				adapter.getCount() > visiblePos) {
    			userIdVisible = ((User) adapter.getItem(visiblePos)).getId();
    		}
    		for (int i = 0; i < list.size(); i++) {
                TimelineUser user = new TimelineUser((User) list.get(i));
    			adapter.add(user);
    		}
    		getUserAdapter().notifyDataSetChanged();
    		// Advanced only after the users are added, for example from 100 to 200; with 250 ids,
    		// getIds then returns ids 200..249.
    		tab.setOffset(tab.getOffset() + 100);
    		// The end is reached when no ids remain at the new offset and the cursor is 0.
    		if (tab.getIds().length == 0 &&
    				tab.getCursor() == 0) {
    			tabUsers.hideNextLoad();
    		}
    		tabUsers.setTabState(tab);
    		if (userIdVisible >= 0) {
    			for (int i = 0; i < adapter.getCount(); i++) {
    				if (((User) adapter.getItem(i)).getId() == userIdVisible) {
    					listView.setSelection(i);
    					break;
    				}
    			}
    		}

    		super.onLoaded(list);
    	}
	}
}
