package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * Delayed reload posted by TabProfile$8. It runs on the thread whose looper created the Handler.
 */
final class TabProfile$8$1 implements Runnable {
    final TabProfile$8 parent;

    TabProfile$8$1(TabProfile$8 colorListener) {
        this.parent = colorListener;
    }

    @Override
    public final void run() {
        DebugLog.verboseMark();
        this.parent.profile.onCreatePage();
    }
}
