/*
 * Receives the adapter position of a tapped list row from UserListAdapter.
 */
package jp.norrato.jigtwi.android.lists;

public interface OnListClickListener {
	
	void onItemClick(int position);
}
