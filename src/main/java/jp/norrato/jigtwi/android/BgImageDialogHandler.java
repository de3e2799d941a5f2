/*
 * Handler that opens the profile tab's background image dialog once the activity is resumed and
 * its profile tab exists, then passes it the Uri through BgImageShowListener. Until then it checks
 * again every 300 ms, and it stops silently once ten seconds have passed since the handler was
 * created.
 */
package jp.norrato.jigtwi.android;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import jp.norrato.jigtwi.android.profile.BgImageEditDialog;
import jp.norrato.jigtwi.android.profile.TabProfile;
import jp.norrato.jigtwi.android.util.DebugLog;

final class BgImageDialogHandler extends Handler {
    final TabViewActivity activity;
    final Uri uri;
    /**
     * Set when the handler is built, so the ten second limit counts from creation, not from the
     * first message.
     */
    long startTime = System.currentTimeMillis();

    BgImageDialogHandler(TabViewActivity tabViewActivity, Uri uri) {
        this.activity = tabViewActivity;
        this.uri = uri;
    }

    @Override
    public final void handleMessage(Message message) {
        // Drops any queued retry before checking, so a new check does not leave a duplicate
        // pending.
        removeMessages(0);
        DebugLog.verboseMark();
        TabProfile profileTab = this.activity.getProfileTab();
        if (this.activity.resumed && profileTab != null) {
            BgImageEditDialog bgImageEditDialog = profileTab.getSubMenu();
            if (bgImageEditDialog == null) {
                bgImageEditDialog = profileTab.showSubMenu();
            }
            if (bgImageEditDialog != null) {
                // The listener is set before show() so that it fires for this showing.
                bgImageEditDialog.setOnShowListener(new BgImageShowListener(this, bgImageEditDialog));
                bgImageEditDialog.show();
            }
        } else if (System.currentTimeMillis() < this.startTime + 10000L) {
            // retry until the profile tab is ready, for up to ten seconds
            sendMessageDelayed(obtainMessage(0), 300L);
        }
    }
}
