/*
 * Receives the adapter position of a history row whose put icon was tapped.
 */
package jp.norrato.jigtwi.android.search;

public interface HistoryPutListener {
    void onPut(int position);
}
