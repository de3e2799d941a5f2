package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;

/**
 * Callback for the second icon download. It rebinds the views but, unlike UserIconLoadCallback, does not
 * reload the tab host.
 */
final class AccountIconLoadCallback implements ImageLoadCallback {
    final TabProfile profile;
    AccountIconLoadCallback(TabProfile profile) {
        this.profile = profile;
    }

    @Override
    public final void onImageLoaded() {
        this.profile.setupContent();
    }
}
