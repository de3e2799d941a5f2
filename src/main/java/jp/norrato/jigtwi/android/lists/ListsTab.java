/*
 * Tab item for the lists screen. It supplies the tab_lists layout and, on refresh, reapplies the
 * user's text size to the tab's view.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.Context;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.pref.AppPreferences;

public final class ListsTab extends TabItem {

	/**
	 * リストタブを構築します。(コンストラクタ)
	 */
	public ListsTab(long accountId, int type, Context context) {
		super(accountId, type, context);
	}
	
	@Override
	public final void refresh() {
		// With no view yet, refresh has nothing to resize.
		if (view != null) {
			AppPreferences.applyTextSize(context, view);
		}
	}

	@Override
	public final int getLayoutId() {
		return R.layout.tab_lists;
	}
}
