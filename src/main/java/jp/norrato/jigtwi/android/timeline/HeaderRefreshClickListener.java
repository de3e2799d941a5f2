package jp.norrato.jigtwi.android.timeline;

import android.view.View;

final class HeaderRefreshClickListener implements View.OnClickListener {

	private final PullToRefreshListView listView;

	private HeaderRefreshClickListener(PullToRefreshListView listView) {
		this.listView = listView;
	}

	HeaderRefreshClickListener(PullToRefreshListView listView, byte unused) {
		this(listView);
	}

	@Override
	public void onClick(final View v) {
		// Does nothing while a pull refresh runs. Otherwise it starts the refresh indicator and
		// requests a refresh.
		if (listView.pullState != PullToRefreshListView.DO_PULL_REFRESH) {
			listView.startRefreshing();
			listView.onRefreshRequested();
		}
	}

}
