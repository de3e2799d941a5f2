/*
 * Lists the three user stream connection states, each holding the drawable resource id that
 * getColor returns for showing that state.
 */
package jp.norrato.jigtwi.android.timeline;

import jp.norrato.jigtwi.android.R;

public enum ConnectionState {

	CONNECTED(R.drawable.user_stream_green),
	RECONNECTING(R.drawable.user_stream_yellow),
	DISCONNECTED(R.drawable.user_stream_red),;

	private int color;

	private ConnectionState(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
