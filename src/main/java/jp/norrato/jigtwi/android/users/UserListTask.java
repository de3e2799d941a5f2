/*
 * Base class for the users-tab loading tasks. It shows the loading footer before the work starts,
 * runs loadUsers in the background, and passes the result to onLoaded on the UI thread, whose base
 * version returns the footer to idle. Subclasses override loadUsers and onLoaded and call
 * super.onLoaded at the end.
 */
package jp.norrato.jigtwi.android.users;

import android.os.AsyncTask;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.User;

/**
 * ユーザー一覧に対する読み込みの非同期処理の基底クラス
 */
public class UserListTask extends AsyncTask {
	protected UsersTab tab;
	protected Twitter twitter;
	protected ListView listView;
	protected TabUsers tabUsers;

	@Override
	protected Object doInBackground(Object[] params) {
		return loadUsers();
	}

	@Override
	protected void onPostExecute(Object result) {
		onLoaded((List)result);
	}

	public UserListTask(ListView listView, UsersTab tab, Twitter twitter,
			TabUsers tabUsers) {
		this.listView = listView;
		this.tab = tab;
		this.twitter = twitter;
		this.tabUsers = tabUsers;
	}

	protected final UserListAdapter getUserAdapter() {
		// Expects the ListView's adapter to be a HeaderViewListAdapter that wraps a
		// UserListAdapter, which is the case once headers or footers are added.
		return (UserListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Copies up to the first 100 ids: 250 ids give 100, 30 give 30, and none give an empty array.
	 */
	protected static long[] takeIdBatch(IDs ids) {
		long[] idAll = ids.getIDs();
		int batchSize = 100;
		if (idAll.length < 100) {
			batchSize = idAll.length - 0;
		}
		long[] idsBatch = new long[batchSize];
		System.arraycopy(idAll, 0, idsBatch, 0, batchSize);
		return idsBatch;
	}

	// IDの並び順に合わせてUser一覧を並べ替える
	protected static List matchUsersById(long[] ids, ResponseList users) {
		// Users missing from the response are skipped, so the result can be shorter than ids, and
		// its order follows ids rather than the response.
		List list = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			for (int j = 0; j < users.size(); j++) {
				User user = (User) users.get(j);
				if (user.getId() == ids[i]) {
					list.add(user);
					break;
				}
			}
		}
		return list;
	}

	@Override
	protected void onPreExecute() {
		tabUsers.showLoadingFooter();
	}

	protected void onLoaded(List list) {
		tabUsers.showLoadFooterIdle();
	}

	/**
	 * The base version returns null, which onLoaded treats as nothing loaded.
	 */
	protected List loadUsers() {
		return null;
	}
}
