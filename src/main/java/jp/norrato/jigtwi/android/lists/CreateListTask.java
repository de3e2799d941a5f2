/*
 * Runs the list-creation API call for a CreateListDialog in the background and reports the result
 * through that dialog's progress dialog, listener and host activity. The form is read through
 * readForm and sent with the account's Twitter client. A TwitterException is kept in a field so
 * the UI-thread callback can pass it on.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.res.Resources;
import android.os.AsyncTask;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

final class CreateListTask extends AsyncTask
{
  final CreateListDialog dialog;
  /**
   * Set on the background thread only when createUserList throws, and read afterwards in
   * onPostExecute.
   */
  private TwitterException error;

  CreateListTask(final CreateListDialog dialog)
  {
    this.dialog = dialog;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected final Object doInBackground(final Object[] parameters)
  {
    return createList();
  };
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected final void onPostExecute(final Object result)
  {
    // A null result means the API call threw.
    UserList userList = (UserList)result;
    
    // 作成完了時
    dialog.progressDialog.dismiss();
    Resources resources = dialog.context.getResources();
    if (userList != null) {
      if (dialog.listener != null) {
        dialog.listener.onSuccess();
      }
      ((TabViewActivity)(dialog.context)).showTitleMessage(
          (CharSequence)resources.getString(R.string.dialog_list_create_message_created));
    } else {
      if (dialog.listener != null) {
        dialog.listener.onError(error);
        // Returns without dismissing, so the form stays open with its input when a listener
        // handles the failure.
        return;
      }
    }
    
    // Reached on success, and on failure when there is no listener.
    dialog.dismiss();
  }
  
  /**
   * リスト作成API.
   * @return UserList
   */
  private UserList createList()
  {
    SavedUserList userList = dialog.readForm();
    UserList result = null;
    
    Twitter twitter = dialog.account.getTwitter();
    try {
      result = twitter.createUserList(userList.getName(), 
          userList.isPublic(), userList.getDescription());
    } catch (TwitterException e) {
      error = e;
    }
    
    return result;
  }
}
