/*
 * Callback from MuteAdapter for a tap on a row's main area or its delete button.
 */
package jp.norrato.jigtwi.android.mute;

import android.view.View;

public abstract interface MuteItemListener {
	public abstract void onItemClick(int position, View view);

	public abstract void onDelete(int position);
}
