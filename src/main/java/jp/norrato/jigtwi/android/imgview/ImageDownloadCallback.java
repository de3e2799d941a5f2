/*
 * Runs when the image download finishes: it closes the progress dialog, reads the bytes back from
 * the image cache by URL and opens an ImageViewDialog that fills the screen and carries the
 * progress dialog's account, host and callback. If no bytes are cached or building the viewer
 * throws anything, it shows an error dialog wired to ErrorClickListener instead.
 */
package jp.norrato.jigtwi.android.imgview;

import android.view.ViewGroup;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.dl_img.DownloadCallback;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.view.DialogFactory;

final class ImageDownloadCallback implements DownloadCallback {

    final ProgressImageDialog owner;

    ImageDownloadCallback(ProgressImageDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public final void onDone() {
        try {
            // Any exception from dismissing is swallowed so that the viewer or the error dialog
            // still opens.
            owner.dismiss();
        } catch (final Exception e) {}

        byte[] bytes = ImageCache.getImageBytes(owner.context,owner.imageUrl);
        if(bytes != null){
            owner.imageBytes = bytes;
            try {
                // The download URL becomes the viewer's tweet text and the fallback URL its
                // browser URL; that text is non-null here, so the viewer shows its menu.
                ImageViewDialog dialog = new ImageViewDialog(owner.context, owner.twitterAccount, owner.user, owner.imageUrl, owner.fallbackUrl,owner.imageBytes);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                dialog.setCallback(owner.callback);
                dialog.show();
                return;
            } catch (Throwable e) {
            }
        }
        //画像を表示できなかったらエラーダイアログを出す
        owner.errorDialog = DialogFactory.newConfirmDialog(owner.context, owner.context.getString(R.string.dialog_message_error_image_view), new ErrorClickListener(owner));
        owner.errorDialog.show();
    }
}
