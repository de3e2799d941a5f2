/*
 * Wraps a Tracker built from the given AdManager's BaseAdManager and exposes start, stop and three
 * tracking calls that differ only in the type code sent with the name. trackStart must run before
 * any track call, and again after trackStop, or Tracker throws IllegalStateException.
 */
package jp.co.galterix.android.track;

import jp.APPTIZER.android.AdManager;
import jp.co.galterix.android.BaseAdManager;
import jp.co.galterix.android.Constants;

/**
 * トラッキング機能制御クラス.
 */
public class TrackManager implements Constants {

    private AdManager adManager = null;

    private BaseAdManager baseAdManager = null;

    private Tracker tracker = null;

    /**
     * Type codes sent as the _tevent value: 0 other, 1 page view, 2 event.
     */
    private String TRACK_TYPE_MISC = "0";

    private String TRACK_TYPE_VIEW = "1";

    private String TRACK_TYPE_EVENT = "2";

    /**
     * コンストラクタ.
     * 
     * @param adManager
     *            AdManager
     */
    public TrackManager(AdManager adManager) {
        this.adManager = adManager;
        // adManager must be non-null; its BaseAdManager is shared with the Tracker.
        baseAdManager = this.adManager.getBaseAdManager();

        tracker = new Tracker(baseAdManager);
    }

    /**
     * トラッキング開始.
     */
    public void trackStart() {
        tracker.start();
    }

    /**
     * トラッキング停止.
     */
    public void trackStop() {
        tracker.stop();
    }

    /**
     * トラッキング.
     * 
     * @param page
     *            ページ
     */
    public void track(String page) {
        tracker.track(page, TRACK_TYPE_MISC);
    }

    /**
     * トラッキング（PV）.
     * 
     * @param pageName
     *            PV名（ページ）
     */
    public void trackPageView(String pageName) {
        tracker.track(pageName, TRACK_TYPE_VIEW);
    }

    /**
     * トラッキング（イベント）.
     * 
     * @param eventName
     *            イベント名
     */
    public void trackEvent(String eventName) {
        tracker.track(eventName, TRACK_TYPE_EVENT);
    }
}
