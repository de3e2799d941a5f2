/*
 * A tab item whose refresh is a no-op and whose content comes from the tab_dummy layout resource.
 */
package jp.norrato.jigtwi.android.dummy;

import android.content.Context;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabItem;

public final class DummyTab extends TabItem {
	public DummyTab(long anId, int aColumnIndex, Context context) {
		super(anId, aColumnIndex, context);
	}
	
	@Override
	public final void refresh() {
		// 何もしない
	}
	
	@Override
	public final int getLayoutId() {
		return R.layout.tab_dummy;
	}
}
