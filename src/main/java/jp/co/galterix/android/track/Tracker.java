/*
 * Builds tracking URLs from the app id, the xuniq value and a tracking id taken from
 * BaseAdManager, and passes them to a TrackTask. start fetches the tracking id and replaces any
 * existing task; stop clears both, and track throws until start runs again. The last tracked page
 * is kept and sent as the previous page of the next URL.
 */
package jp.co.galterix.android.track;

import jp.co.galterix.android.BaseAdManager;
import jp.co.galterix.android.Constants;
import jp.co.galterix.android.Util;

/**
 * トラッキング機能制御クラス.
 */
public class Tracker implements Constants {

    private BaseAdManager baseAdmanager;

    private TrackTask task;

    /**
     * Not reset by stop, so after a restart the first URL still carries the page tracked before
     * stopping.
     */
    private String xtrack;

    private String xtid = null;

    private String appId = null;

    private String xuniq = null;

    /**
     * コンストラクタ.
     * 
     * @param baseAdManager
     *            BaseAdManager
     */
    public Tracker(BaseAdManager baseAdManager) {
        this.baseAdmanager = baseAdManager;
        xtrack = "";
        appId = baseAdmanager.getAppId();
        xuniq = baseAdmanager.getXuniq();
    }

    /**
     * トラッキング開始.
     */
    public void start() {

        // Re-read on each start, unlike appId and xuniq.
        xtid = baseAdmanager.getXtid();

        if (task != null) {
            task.stop();
        }

        task = new TrackTask(baseAdmanager.getUserAgent());
        task.execute();
    }

    /**
     * 各種イベントをトラッキングサーバーに通知する.
     * 
     * @param page
     *            通知先の論理的なURL
     * @param tevent
     *            1:PageView 2:Event 0:その他
     */
    public void track(String page, String tevent) {

        // trackingタスクが動作していない場合はエラー
        if (xtid == null)
            throw new IllegalStateException("tracking task is not started.");

        // page fills _xtrack and the stored previous page fills _pre_xtrack, e.g. track("a","1")
        // then track("b","2") gives _xtrack=b&_pre_xtrack=a on the second URL.
        String connUrl = baseAdmanager.getSeverUrl()
                + this.getTrackingUrl(xtid, page, xtrack, tevent);

        // Updated before the connectivity check, so pages tracked while offline still become the
        // previous page of the next URL.
        xtrack = page;

        // トラッキングを行う
        if (!baseAdmanager.isConnected()) {
            return;
        }

        task.track(connUrl);
    }

    /**
     * トラッキング停止.
     */
    public void stop() {

        if (task != null) {
            task.stop();
        }
        task = null;
        xtid = null;
    }

    /**
     * トラッキング用URLの生成.
     * 
     * @param xtid
     *            トラッキングID
     * @param xtrack
     *            トラッキングURL
     * @param preXtrack
     *            前トラッキングURL
     * @param tevent
     *            1:PageView 2:Event 0:その他
     * @return トラッキング用URL
     */
    public String getTrackingUrl(String xtid, String xtrack,
            String preXtrack, String tevent) {

        String getUrl = Util
                .formatUrl("/p/track?_app={0}&_xtid={1}&_xuniq={2}&_xtrack={3}&_pre_xtrack={4}&_tevent={5}",
                        new String[] { appId, xtid,
                        xuniq, xtrack, preXtrack, tevent });

        return getUrl;
    }

    /**
     * トラッキングID取得.
     * 
     * @return トラッキングID
     */
    public String getXtid() {
        return xtid;
    }
}
