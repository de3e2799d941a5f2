/*
 * Handler that opens the profile tab's edit dialog and passes it the picked bitmap once the
 * activity is resumed and the profile tab exists. Until then it checks again every 300 ms, and ten
 * seconds after the handler was created it stops without showing anything.
 */
package jp.norrato.jigtwi.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import jp.norrato.jigtwi.android.profile.ProfileEditDialog;
import jp.norrato.jigtwi.android.profile.TabProfile;
import jp.norrato.jigtwi.android.util.DebugLog;

final class PickedImageHandler extends Handler {
    final TabViewActivity activity;
    final Bitmap bitmap;
    /**
     * Taken at construction, so the ten second limit runs from creation.
     */
    long startTime = System.currentTimeMillis();

    PickedImageHandler(TabViewActivity tabViewActivity, Bitmap bitmap) {
        this.activity = tabViewActivity;
        this.bitmap = bitmap;
    }

    @Override
    public final void handleMessage(Message message) {
        // Clears any queued retry first, so repeated messages do not pile up.
        removeMessages(0);
        DebugLog.verboseMark();
        TabProfile profileTab = this.activity.getProfileTab();
        if (this.activity.resumed && profileTab != null) {
            ProfileEditDialog profileEditDialog = profileTab.getProfileMenu();
            if (profileEditDialog == null) {
                profileEditDialog = profileTab.showProfileMenu();
            }
            if (profileEditDialog != null) {
                // show() comes before setPickedImage, so the image is set on a dialog that is
                // already showing.
                profileEditDialog.show();
                profileEditDialog.setPickedImage(this.bitmap);
            }
        } else if (System.currentTimeMillis() < this.startTime + 10000L) {
            // retry until the profile tab is ready, for up to ten seconds
            sendMessageDelayed(obtainMessage(0), 300L);
        }
    }
}
