/*
 * Callback that, once an icon finishes loading, takes the bitmap for url from ImageCache and puts
 * it in the image view. The view's tag must still equal url: if the view was given another url
 * meanwhile, or the cache holds no bitmap, the view is left as it is.
 */
package jp.norrato.jigtwi.android;

import android.graphics.Bitmap;
import android.widget.ImageView;

import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;

final class ProfileIconLoadCallback implements ImageLoadCallback {
    final TabViewActivity activity;
    final String url;
    final ImageView imageView;

    ProfileIconLoadCallback(TabViewActivity tabViewActivity, String str, ImageView imageView) {
        this.activity = tabViewActivity;
        this.url = str;
        this.imageView = imageView;
    }

    @Override
    public final void onImageLoaded() {
        Bitmap imageCache = ImageCache.getImageCache(this.activity.getApplicationContext(), this.url);
        if (imageCache != null && this.url.equals(this.imageView.getTag())) {
            this.imageView.setImageBitmap(imageCache);
        }
    }
}
