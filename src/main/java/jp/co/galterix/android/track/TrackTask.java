package jp.co.galterix.android.track;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.galterix.android.AdmageLog;
import jp.co.galterix.android.Constants;

/**
 * トラッキングURL送信タスク. Requests the queued tracking URLs one at a time, in order, on its own
 * thread and with the SDK's user agent. A failed request is only logged. After stop() nothing
 * more is queued or sent.
 */
public class TrackTask implements Runnable, Constants {

    private final String userAgent;

    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    private Thread thread;

    private volatile boolean stopped = false;

    /**
     * コンストラクタ.
     * 
     * @param userAgent
     *            送信時のユーザーエージェント
     */
    public TrackTask(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * 送信スレッドを開始する.
     */
    public void execute() {
        thread = new Thread(this, "APPTIZER-track");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * URLを送信待ちに加える.
     * 
     * @param url
     *            トラッキングURL
     */
    public void track(String url) {
        if (!stopped) {
            queue.offer(url);
        }
    }

    /**
     * 送信スレッドを停止する. URLs still queued are dropped.
     */
    public void stop() {
        stopped = true;
        queue.clear();
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void run() {
        while (!stopped) {
            String url;
            try {
                url = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            request(url);
        }
    }

    private void request(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            AdmageLog.d(LOG_TAG, "track: " + status + " " + url);
        } catch (IOException e) {
            AdmageLog.e(LOG_TAG, "track failed. " + url + " " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
