/*
 * Receives the adapter position of a history row whose text was tapped.
 */
package jp.norrato.jigtwi.android.search;

public interface HistoryClickListener {
    void onClick(int position);
}
