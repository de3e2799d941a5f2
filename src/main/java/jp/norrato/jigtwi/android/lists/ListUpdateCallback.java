/*
 * UpdateListTask calls one of these on the UI thread once its request has finished.
 */
package jp.norrato.jigtwi.android.lists;

import twitter4j.TwitterException;
import twitter4j.UserList;

public interface ListUpdateCallback {
	
	/** エラーが無ければ呼び出される。 */
	void onSuccess(UserList list);

	/** エラーがあれば呼び出される。 */
	void onError(TwitterException e);

}
