package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;

/**
 * Callback for the first icon download in setupContent. It rebinds the views and then reloads the
 * tab host.
 */
final class UserIconLoadCallback implements ImageLoadCallback {
    final TabProfile profile;
    UserIconLoadCallback(TabProfile profile) {
        this.profile = profile;
    }

    @Override
    public final void onImageLoaded() {
        this.profile.setupContent();
        this.profile.tabHost.reload();
    }
}
