/*
 * Holds one users tab's query parameters and paging state, shared by the loading tasks. Each
 * constructor fixes the list type and its source: a search query, a user, a saved list, or a user
 * plus a status id. Each constructor also starts a handler that redraws the adapter every second;
 * stop cancels it, and isStarted reports whether it is running. Paging uses cursor for the next
 * API page, and ids plus offset for the part of the current friends or followers page that has not
 * been looked up yet.
 */
package jp.norrato.jigtwi.android.users;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.lists.SavedUserList;
import jp.norrato.jigtwi.android.pref.AppPreferences;

import twitter4j.User;

/**
 * ユーザーリストを表示するタブとユーザーリスト取得のパラメーターを保持するクラス
 */
public final class UsersTab extends TabItem {
	/**
	 * One of the UserListType constants; it decides which request the tasks make.
	 */
	private int type3;
	private String searchQuery;
	private User user;
	private SavedUserList userList;
	UserListAdapter adapter;
	/**
	 * Zero means no further page exists.
	 */
	private long cursor;
	/**
	 * The full id array of the current friends or followers page; getIds exposes only up to 100 of
	 * them, starting at offset.
	 */
	private long[] ids;
	private int offset;
	private View footerView;
    private long statusId;
	private Handler refreshHandler = null;

	public UsersTab(long id, int group, Context context, String searchQuery) {
		super(id, group, context);
		type3 = UserListType.SEARCH;
		this.searchQuery = searchQuery;
		start2();
	}

	public UsersTab(long id, int group, Context context, int type, User user) {
		super(id, group, context);
		this.type3 = type;
		this.user = user;
		start2();
	}

	public UsersTab(long id, int group, Context context, SavedUserList userList) {
		super(id, group, context);
		type3 = UserListType.LIST_MEMBERS;
		this.userList = userList;
		start2();
	}

    public UsersTab(long id, int group, Context context, int type,
            User sourceUser, long statusId) {
        super(id, group, context);
        this.type3 = type;
        this.user = sourceUser;
        this.statusId = statusId;
        start2();
    }

    public final long getStatusId() {
        return statusId;
    }

    public final int getType3() {
		return type3;
	}

	public final String getSearchQuery() {
		return searchQuery;
	}

	public final User getUser() {
		return user;
	}

	public final SavedUserList getUserList() {
		return userList;
	}

	public final void setAdapter(UserListAdapter adapter) {
		this.adapter = adapter;
	}

	public final UserListAdapter getAdapter() {
		return adapter;
	}

	public final long getCursor() {
		return cursor;
	}

	public final void setCursor(long cursor) {
		this.cursor = cursor;
	}

	public final long[] getIds() {
		// For example, 250 ids with offset 200 give batchSize 50 (ids 200..249), while offset 300
		// gives an empty array.
		int batchSize = 100;
		long[] idsBatch = new long[batchSize];
		if (ids != null && ids.length > offset) {
			if (ids.length - offset < 100) {
				batchSize = ids.length - offset;
			}
			idsBatch = new long[batchSize];
			System.arraycopy(ids, offset, idsBatch, 0, batchSize);
		} else {
			idsBatch = new long[]{};
		}
		return idsBatch;
	}

	public final void setIds(long[] ids) {
		this.ids = ids;
	}

	public final int getOffset() {
		return offset;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final void setFooterView(View footerView) {
		this.footerView = footerView;
	}

	@Override
	public final void onAttach(Context context) {
		// Created only when none exists, so attaching an already started tab does not start a
		// second loop.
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

	@Override
	public final void start2() {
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

	@Override
	public final void stop() {
		if (refreshHandler != null) {
			refreshHandler.removeMessages(0);
			// Setting the handler to null lets onAttach or start2 create a new one later.
			refreshHandler = null;
		}
	}

	@Override
	public final boolean isStarted() {
		return refreshHandler != null;
	}

	@Override
	public final int getLayoutId() {
		return R.layout.tab_users;
	}

	@Override
	public final void refresh() {
		if (view != null) {
	        AppPreferences.applyTextSize(context, view);
		}
        if (footerView != null) {
	        AppPreferences.applyTextSize(context, footerView);
        }
	}

    @Override
    public final void release() {
    	// Clears the rows before the tab is released; getAdapter returns null afterwards.
    	if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		super.release();
    }

}
