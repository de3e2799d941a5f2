/*
 * Tab that shows the mute list. While it is started, a Handler redraws the TabMute adapter once a
 * second so the minutes left stay current. onAttach and start2 start that loop, stop ends it, and
 * isStarted reports whether it runs.
 */
package jp.norrato.jigtwi.android.mute;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.pref.AppPreferences;

public final class MuteTab extends TabItem {

	private Handler handler = null;

	public MuteTab(long userId, int type, Context context) {
		super(userId, type, context);
	}

	@Override
	public final void refresh() {
		if (this.view != null) {
			AppPreferences.applyTextSize(this.context, this.view);
		}
	}

	@Override
	public final void onAttach(Context context) {
		// Only one loop is created; later calls while the handler exists do nothing.
		if (this.handler == null) {
			// redraws the list every second so the remaining times stay current
			this.handler = new Handler() {
				@Override
				public final void handleMessage(Message msg) {
					// The tab view may not be built yet or may be another view, and then this tick
					// only reschedules.
					if ((MuteTab.this.view != null) && (MuteTab.this.view instanceof TabMute)) {
						MuteAdapter adapter = ((TabMute) MuteTab.this.view).adapter;
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					// Posts the next tick, so the loop runs until stop removes message 0.
					sendEmptyMessageDelayed(0, 1000L);
				}
			};
			this.handler.sendEmptyMessageDelayed(0, 1000L);
		}
	}

	@Override
	public final void start2() {
		// The context argument is not used by onAttach, so passing null is enough here.
		onAttach(null);
	}

	@Override
	public final void stop() {
		if (this.handler != null) {
			this.handler.removeMessages(0);
			// Clearing the handler makes isStarted false and lets a later onAttach start a new
			// loop.
			this.handler = null;
		}
	}

	@Override
	public final boolean isStarted() {
		return this.handler != null;
	}

	@Override
	public final int getLayoutId() {
		return R.layout.tab_mute;
	}
}
