package jp.norrato.jigtwi.android.timeline;

import android.view.View;

/**
 * フッター更新ボタンが押された時の処理
 *
 */
final class FooterLoadClickListener implements View.OnClickListener {

	private final PullToRefreshListView listView;

	private FooterLoadClickListener(PullToRefreshListView listView) {
		this.listView = listView;
	}

	/**
	 * Package-visible constructor. The byte argument is ignored.
	 */
	FooterLoadClickListener(PullToRefreshListView listView, byte unused) {
		this(listView);
	}

	@Override
	public void onClick(final View v) {
		// Does nothing while the footer is loading. Otherwise it shows the footer spinner and
		// requests more items.
		if (listView.pullState != PullToRefreshListView.DO_PULL_BUTTON) {
			listView.showFooterRefreshing();
			listView.onLoadMoreRequested();
		}
	}
}
