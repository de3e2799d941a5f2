/*
 * On a YES tap in the clear-cache confirmation, starts a ClearCacheTask to do the clearing off the
 * UI thread; other buttons do nothing.
 */
package jp.norrato.jigtwi.android.pref;

import android.view.View;

import jp.norrato.jigtwi.android.view.DialogButton;

final class ClearCacheConfirmListener implements View.OnClickListener {

	final PreferenceClickListener outer;

	ClearCacheConfirmListener(final PreferenceClickListener outer) {
		this.outer = outer;
	}

	@Override
	public final void onClick(View v) {
		if (v.getTag().equals(
				DialogButton.YES.toString())) {
			new ClearCacheTask(this).execute();
		}
	}
}
