/*
 * Download callback for the sender's own icon in the direct message dialog. When the loader
 * reports a load, it reads the bitmap for the stored URL from the image cache and puts it in the
 * icon view. If the cache still has nothing, the current image stays.
 */
package jp.norrato.jigtwi.android.compose;

import android.graphics.Bitmap;
import android.widget.ImageView;

import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;

final class IconImageCallback implements ImageLoadCallback
{
    final DirectMessageDialog owner;
    final String profileImageUrl;
    final ImageView icon;
    IconImageCallback(DirectMessageDialog dirmsg,String profileImageUrl, ImageView icon)
    {
        this.owner = dirmsg;
        this.profileImageUrl = profileImageUrl;
        this.icon = icon;
    }
    @Override
    public void onImageLoaded()
    {
        Bitmap bitmap = ImageCache.getImageCache(owner.context, profileImageUrl);
        if (bitmap != null)
        {
            icon.setImageBitmap(bitmap);
        }
    }

}
