/*
 * Runs a debug loop on the handler's thread. Each message starts a background thread that asks
 * MemoryManager to free memory. When the debug monitor setting is on, it also fills the monitor
 * TextView with timeline counts, Java heap usage and native heap usage. A release seen by the
 * worker reaches the display through memoryReleased, guarded by the handler's own lock. The loop
 * reschedules itself one second later only while the activity's refreshTask is non-null.
 */
package jp.norrato.jigtwi.android;

import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import jp.norrato.jigtwi.android.timeline.MemoryManager;
import jp.norrato.jigtwi.android.util.AppInfo;

/** Shows debug memory statistics and reschedules itself every second while refreshing. */
final class MonitorHandler extends Handler {
    final TabViewActivity activity;
    boolean memoryReleased;

    MonitorHandler(TabViewActivity activity) {
        this.memoryReleased = false;
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        new Thread() {
            @Override
            public final void run() {
                if (MemoryManager.freeMemory()) {
                    synchronized (MonitorHandler.this) {
                        MonitorHandler.this.memoryReleased = true;
                    }
                }
            }
        }.start();
        if (AppInfo.isDebugMonitorEnabled(this.activity)) {
            TextView monitorView = (TextView) this.activity.findViewById(R.id.tabview_monitor);
            if (monitorView != null) {
                monitorView.setVisibility(View.VISIBLE);
                int twNum = this.activity.getTweetCount();
                int tcNum = MemoryManager.getCount();
                long freeBytes = Runtime.getRuntime().freeMemory();
                long total = Runtime.getRuntime().totalMemory();
                // The usage fraction becomes a whole percent by truncation, e.g. 0.437 gives 43.
                int cur = (int) (MemoryManager.getMemoryUsage() * 100.0f);
                long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
                long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
                boolean released;
                // The flag is read and reset in one locked step, so each release is reported once.
                // A worker that finishes after this read shows up on a later tick.
                synchronized (this) {
                    released = this.memoryReleased;
                    this.memoryReleased = false;
                }
                if (released) {
                    // Same text as the else branch, with an extra prefix when a release was
                    // recorded.
                    monitorView.setText("メモリ解放しました！TC:" + tcNum + "/" + twNum + ",J" + cur + "%/" + formatMegabytes(total - freeBytes) + "MB/N" + formatMegabytes(nativeHeapSize - nativeHeapFreeSize) + "MB");
                } else {
                    monitorView.setText("TC:" + tcNum + "/" + twNum + ",J" + cur + "%/" + formatMegabytes(total - freeBytes) + "MB/N" + formatMegabytes(nativeHeapSize - nativeHeapFreeSize) + "MB");
                }
            }
        }
        if (this.activity.refreshTask != null) {
            scheduleUpdate(1000);
        }
    }

    private static String formatMegabytes(long bytes) {
        // Integer-divides to kilobytes before the float division, then truncates to one decimal.
        // For example, 5,767,168 bytes gives 5632 KB, 5.5 and "5.5"; 1,300,000 bytes gives 1269
        // KB, about 1.239, and then "1.2".
        String s = Float.toString(((float) (bytes / 1024)) / 1024.0f);
        int dotIndex = s.indexOf(".");
        if (dotIndex == -1) {
            return s;
        }
        return (s + "0").substring(0, dotIndex + 2);
    }

    public final void scheduleUpdate(long delay) {
        // Dropping any pending message with what 0 first keeps at most one update queued.
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delay);
    }
}
