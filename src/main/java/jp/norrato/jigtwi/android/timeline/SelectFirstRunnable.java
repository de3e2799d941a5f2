/*
 * Selects position 1 of a PullToRefreshListView, the first row after its header, so the header
 * scrolls out of view.
 */
package jp.norrato.jigtwi.android.timeline;

/**
 * 先頭アイテム選択処理を行う
 * 
 */
final class SelectFirstRunnable implements Runnable {
    final PullToRefreshListView listView;

    SelectFirstRunnable(PullToRefreshListView listView) {
        this.listView = listView;
    }

    public final void run() {
        listView.setSelection(1);
    }

}
