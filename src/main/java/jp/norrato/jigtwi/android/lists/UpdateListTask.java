/*
 * Sends an edit of an existing list to the server off the UI thread. It builds the request from
 * the dialog's current form plus the ID of the list being edited, then reports the result to the
 * dialog's listener and either closes or keeps the dialog.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.res.Resources;
import android.os.AsyncTask;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.twitter.Account;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * アップデートのリクエストを投げるタスク。
 */
final class UpdateListTask extends AsyncTask<Void, Integer, UserList> {
	/** Dialog to execute onCompleted */
	final EditListDialog dialog;
	
	/**
	 * Set when updateUserList throws, and passed to the listener's onError on the UI thread.
	 */
	private TwitterException exception;
	
	UpdateListTask(EditListDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	protected UserList doInBackground(Void... params) {
		return updateList();
	}
	
	protected final void onPostExecute(UserList result) {
		UserList list = result;
		
		// The progress dialog is dismissed first, whatever the result.
		dialog.progressDialog2.dismiss();
		
		final Resources res = dialog.parentContext.getResources();
		if (list != null) {
			if (dialog.listener != null) {
				dialog.listener.onSuccess(list);
			}
			final CharSequence cs = res.getString(R.string.dialog_list_edit_message_edited);
			((TabViewActivity)dialog.parentContext).showTitleMessage(cs);
			dialog.dismiss();
		} else {
			// With a listener, the edit dialog stays open on failure; without one, it closes.
			if (dialog.listener != null) {
				dialog.listener.onError(exception);
			} else {
				dialog.dismiss();
			}
		}
	}
	
	private UserList updateList() {
		// 現在の設定UIから読み取ってアップデート用の設定をつくる。
		SavedUserList update = dialog.readForm();
		
		// 編集対象のリストIDを設定する。
		update.setListId(dialog.userList.getListId());
		Account account = dialog.account;
		
		final Twitter t = account.getTwitter();
		try {
			return t.updateUserList(
					update.getListId(), update.getName(), update.isPublic(), update.getDescription());
		} catch (TwitterException e) {
			exception = e;
			return null;
		}
	}

}
