/*
 * Fetches the account's lists from the server off the UI thread, puts the account's own lists
 * first, saves them locally and marks the account as having fetched its lists. onPostExecute
 * restores the tab host's state and then either shows an error dialog or installs a new
 * UserListAdapter on the tab's list view. The exception field carries a TwitterException from the
 * background step to onPostExecute.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.res.Resources;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.ResponseList;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * Fetch Lists from Server asynchronously.
 */
final class LoadListsTask extends AsyncTask<Void, Integer, List> {

	final TabLists tabLists;
	
	private TwitterException exception;
	
	LoadListsTask(TabLists tabLists) {
		this.tabLists = tabLists;
	}
	
	protected final List doInBackground(Void... params) {
		return loadLists();
	}
	
	@SuppressWarnings("unchecked")
	protected final void onPostExecute(List result) {
		List list = result;
		
		DebugLog.verbose(list);
		
		tabLists.tabHost.restoreState();
		
		String errorMessage = null;
		// A rate-limit error gets its own message, and any other TwitterException gets the generic
		// fetch-failed text. A null list with no TwitterException means loadLists caught and
		// logged some other exception.
		if (exception != null) {
			if (exception.exceededRateLimitation()) {
				errorMessage = tabLists.getErrorPrefix() + tabLists.getRateLimitExceededMessage(
						new Object[] {tabLists.getRateLimitMessageArg()});
			} else {
				errorMessage = tabLists.getErrorFetchFailedMessage();
			}
			
		} else if (list == null) {
			errorMessage = tabLists.getNoResultMessage();
		}
		
		if (errorMessage != null) {
			// The error dialog is shown only while the tab is started. In either case the old
			// adapter stays in place.
			if (tabLists.tabInfo.isStarted()) {
				DialogFactory.newErrorDialog(tabLists.context, errorMessage, null).show();
			}
			return;
		}
		tabLists.lists = list;
		UserListAdapter adapter = new UserListAdapter(
				tabLists.context, tabLists.lists, tabLists.itemClickListener, tabLists.itemActionListener);
		tabLists.listView.setAdapter(adapter);
		
		// The refreshed notice appears only when the lists tab is the one on screen.
		if (((TabViewActivity)tabLists.context).getCurrentTabIndex() == TabType.LISTS.ordinal()) {
			final Resources res = tabLists.context.getResources();
			((TabViewActivity)tabLists.context).showTitleMessage(
					res.getString(R.string.tab_lists_refreshed));
		}
		
	}
	
	private List loadLists() {
		DebugLog.verboseMark();
		
		try {
			final long accountId = tabLists.tabInfo.getId2();
			ResponseList<UserList> twLists = tabLists.getTwitter().getUserLists(accountId);
			List list = new ArrayList();
			// まず自作を付け加える。
			for (UserList l : twLists) {
				// The two passes keep the server's order within each group. For example, with
				// lists A (other), B (own) and C (own), the result is B, C, A.
				if (l.getUser().getId() == accountId) {
					list.add(new SavedUserList(l, accountId));
				}
			}
			
			// そのあとでほかのを付け加える。
			for (UserList l : twLists) {
				if (l.getUser().getId() != accountId) {
					list.add(new SavedUserList(l, accountId));
				}
			}
			
			// saveAll replaces every row stored for this account before it writes the new ones.
			SavedUserList.saveAll(tabLists.context, tabLists.tabInfo.getId2(), list);
			
			Account ac = tabLists.getAccount();
			if (!ac.isListsFetched()) {
				ac.setListsFetched(true);
				
				// アカウントもLoad済みに更新
				ac.updateIfStored(tabLists.context);
				
			}
			
			return list;
			
		} catch (TwitterException e) {
			exception = e;
		} catch (Exception e) {
			DebugLog.debug(e.toString());
			DebugLog.logException(e);
		}
		return null;
	}
}
