/*
 * Deletes one saved list on the server off the UI thread, then removes its local row and refreshes
 * the lists tab. doInBackground calls the API through deleteList, which stores any
 * TwitterException in a field. onPostExecute, on the UI thread, reads that field to choose between
 * refreshing with a done message and handing the error to the callback.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import jp.norrato.jigtwi.android.DatabaseHelper;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

final class DeleteListTask extends AsyncTask<Void, Integer, UserList> {
	private SavedUserList list;
	
	final TabLists tabLists;
	
	private ListErrorCallback callback;
	
	/**
	 * Set only by deleteList when the API call throws, and read in onPostExecute after the
	 * background step has finished.
	 */
	TwitterException exception;
	
	public DeleteListTask(TabLists tabLists, SavedUserList theList, ListErrorCallback callback) {
		this.tabLists = tabLists;
		this.list = theList;
		this.callback = callback;
	}
	
	protected final UserList doInBackground(Void... params) {
		return deleteList();
	}

	protected final void onPostExecute(UserList result) {
		UserList list = result;
		final Resources res = tabLists.context.getResources();
		
		// A null result with no exception still falls through to the dismiss below. With an
		// exception, the callback gets it and the dismiss below is skipped.
		if (list != null) {
			tabLists.setupContent();
			
			final CharSequence cs = res.getString(R.string.dialog_list_delete_done);
			((TabViewActivity)tabLists.context).showTitleMessage(cs);
		} else if (exception != null) {
			callback.onError(exception);
			return;
		}
		tabLists.progressDialog.dismiss();
	}

	private UserList deleteList() {
		try {
			Twitter t = tabLists.getTwitter();
			UserList list = t.destroyUserList(this.list.getId());
			if (list != null) {
				SavedUserList target = this.list;
				Context context = tabLists.context;
				// A failed local delete is only logged, so the list is already gone on the server
				// and the non-null result still counts as success.
				try {
					UserListDao.delete(target, DatabaseHelper.getInstance(context).getWritableDatabase());
				} catch (SQLiteException e) {
					DebugLog.logException(e);
				}
			}
			return list;
		} catch (TwitterException e) {
			DebugLog.logException(e);
			exception = e;
			return null;
		}
	}

}
