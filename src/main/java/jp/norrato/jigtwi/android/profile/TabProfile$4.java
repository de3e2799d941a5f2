package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;

/**
 * Callback for the second icon download. It rebinds the views but, unlike TabProfile$1, does not
 * reload the tab host.
 */
final class TabProfile$4 implements ImageLoadCallback {
    final TabProfile profile;
    TabProfile$4(TabProfile profile) {
        this.profile = profile;
    }

    @Override
    public final void onImageLoaded() {
        this.profile.setupContent();
    }
}
