/*
 * Download callback for the recipient's profile image in the direct message dialog. On load, it
 * takes the bitmap for the URL from the image cache and shows it; if there is none, the
 * placeholder stays.
 */
package jp.norrato.jigtwi.android.compose;

import android.graphics.Bitmap;
import android.widget.ImageView;

import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;

final class ProfileImageCallback implements ImageLoadCallback
{

    final DirectMessageDialog owner;
    final String url;
    final ImageView tv;
    ProfileImageCallback(DirectMessageDialog directMessageDialog, String url, ImageView tv)
    {
        owner = directMessageDialog;
        this.url = url;
        this.tv = tv;
    }
    
    @Override
    public void onImageLoaded()
    {
        Bitmap bitmap = ImageCache.getImageCache(owner.context, url);
        if (bitmap != null)
        {
            tv.setImageBitmap(bitmap);
        }
    }

}
