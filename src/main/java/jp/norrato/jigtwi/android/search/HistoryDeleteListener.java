/*
 * Receives the adapter position of a history row whose delete icon was tapped.
 */
package jp.norrato.jigtwi.android.search;

public interface HistoryDeleteListener {
    void onDelete(int position);
}
