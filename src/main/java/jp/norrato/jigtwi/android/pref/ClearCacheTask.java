/*
 * Clears the current account's cached home timeline, saved since id and image caches. onPreExecute
 * runs first on the UI thread to show progress, record the account id and stop the open home tab
 * refreshing; doInBackground then deletes the stored data; onPostExecute empties the tab's
 * adapter, recounts unread and reports completion. The two fields carry state between these steps.
 */
package jp.norrato.jigtwi.android.pref;

import android.os.AsyncTask;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;

final class ClearCacheTask extends AsyncTask<Object, Object, Object> {

	final ClearCacheConfirmListener outer;
	/**
	 * Current account id, set in onPreExecute and used by doInBackground to pick which home cache
	 * to remove.
	 */
	long timelineId;
	TweetTimeline timeline;

	ClearCacheTask(ClearCacheConfirmListener outer) {
		this.outer = outer;
	}

	@Override
	protected final void onPreExecute() {
		final JigtwiPreferenceActivity activity = outer.outer.activity;
		activity.showProgress();

		timelineId = Account.getCurrentAccountId(activity);
		TabViewHost tabHost = TabViewActivity.getInstance();
		if (tabHost != null) {
			// Stays null when there is no tab host or no home tab for this account; the later
			// steps then skip all timeline work.
			timeline = (TweetTimeline) tabHost.getTab(timelineId, TabType.HOME);
			if (timeline != null) {
				timeline.stopRefreshing();
			}
		}
	}

	@Override
	protected final void onPostExecute(Object obj) {
		if (timeline != null) {
			timeline.getAdapter().clear();
			timeline.countUnread();
		}

		final JigtwiPreferenceActivity activity = outer.outer.activity;
		activity.hideProgress();
		activity.showToast(R.string.preference_clear_cache_confirm_done);
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// キャッシュ内容削除
		TimelineElement.removeHomeTLCache(
				outer.outer.activity.getApplicationContext(), timelineId);

		// sinceId クリア
		if (timeline != null && timeline.getAdapter() != null) {
			timeline.resetSavedSinceId();
		}

		// 画像キャッシュ クリア
		ImageCache.clearCache();
		// DB キャッシュ削除
		ImageCache.deleteAllIconDBCache(outer.outer.activity
				.getApplicationContext());
		return null;
	}
}
