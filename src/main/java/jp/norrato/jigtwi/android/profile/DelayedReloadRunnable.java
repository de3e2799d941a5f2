package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * Delayed reload posted by BgColorSelectedListener. It runs on the thread whose looper created the Handler.
 */
final class DelayedReloadRunnable implements Runnable {
    final BgColorSelectedListener parent;

    DelayedReloadRunnable(BgColorSelectedListener colorListener) {
        this.parent = colorListener;
    }

    @Override
    public final void run() {
        DebugLog.verboseMark();
        this.parent.profile.onCreatePage();
    }
}
