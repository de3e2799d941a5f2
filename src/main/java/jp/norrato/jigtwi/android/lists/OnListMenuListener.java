/*
 * Receives a row's position and the tapped menu icon view from UserListAdapter.
 */
package jp.norrato.jigtwi.android.lists;

import android.view.View;

public interface OnListMenuListener {
	
	void onMenuClick(int position, View anchor);
}
