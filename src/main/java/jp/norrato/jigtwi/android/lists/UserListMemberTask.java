/*
 * Adds a user to a Twitter list or removes one in the background, depending on a ListMemberAction
 * code given at construction. runMemberChange calls the account's Twitter client and keeps any
 * TwitterException. onPostExecute shows a completion message in the title when a list came back,
 * then hands the stored error to the listener.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.Context;
import android.os.AsyncTask;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public final class UserListMemberTask extends AsyncTask
{
  /** ユーザーアカウント. */
  protected Account account;
  /** リストID. */
  protected long listId;
  /** ユーザーID. */
  protected long userId;
  /** コンテキスト. */
  Context context;
  /** 動作タイプ. */
  protected int action;
  
  /** エラー. */
  protected TwitterException error;
  /** リスナ */
  private ListActionListener listener;
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected final Object doInBackground(final Object[] parameters)
  {
    return runMemberChange();
  };
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected final void onPostExecute(final Object result)
  {
    // 結果ステータスの表示
    UserList userList = (UserList)result;
    // A null result means either the call threw or the action code matched neither case.
    if (userList != null) {
      // 処理成功時
      if (action == ListMemberAction.MEMBER_ADD) {
        // リストへ追加完了
        ((TabViewActivity)context).showTitleMessage(
            (CharSequence)context.getString(R.string.action_add_list_end));
      } else if (action == ListMemberAction.MEMBER_DELETE) {
        // リストから削除完了
        ((TabViewActivity)context).showTitleMessage(
            (CharSequence)context.getString(R.string.action_delete_from_list_end));
      }
    }
    // The listener is called after every run; error is null when the call returned normally.
    listener.onError(error);
  }
  
  /**
   * コンストラクタ.
   * @param account ユーザーアカウント
   * @param listId リストID
   * @param userId ユーザーID
   * @param context コンテキスト
   * @param action 動作タイプ
   * @param listener リスナ
   */
  public UserListMemberTask(
      final Account account, 
      final long listId, 
      final long userId,
      final Context context,
      final int action,
      final ListActionListener listener)
  {
    this.account = account;
    this.listId = listId;
    this.userId = userId;
    // Cast to TabViewActivity when the result is shown, so it must be that activity.
    this.context = context;
    this.action = action;
    this.listener = listener;
  }
  
  /**
   * リスト編集（メンバー変更）API.
   * @return UserList
   */
  private UserList runMemberChange()
  {
    UserList result = null;
    try {
      Twitter twitter = account.getTwitter();
      
      // Any code other than MEMBER_ADD or MEMBER_DELETE makes no call and returns null without
      // setting an error.
      if (action == ListMemberAction.MEMBER_ADD) {
        result = twitter.createUserListMember(listId, userId);
      } else if (action == ListMemberAction.MEMBER_DELETE) {
        result = twitter.destroyUserListMember(listId, userId);
      }
    } catch (TwitterException e) {
      error = e;
      // The exception is logged as well as kept for the listener.
      DebugLog.logException(e);
    }
    return result;
  }
}
