/*
 * Frees the viewer's image memory when the dialog closes: it recycles the bitmap, detaches it from
 * the canvas and nulls both fields, so a second dismissal does nothing.
 */
package jp.norrato.jigtwi.android.imgview;

import android.content.DialogInterface;
import android.graphics.Bitmap;

final class DismissListener implements DialogInterface.OnDismissListener {
    final ImageViewDialog dialog;

    DismissListener(ImageViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface i) {
        if (dialog.bitmap != null) {
            dialog.bitmap.recycle();
            dialog.bitmap = null;
        }

        if (dialog.imageCanvas != null) {
            dialog.imageCanvas.setImage((Bitmap)null);
            dialog.imageCanvas = null;
        }
    }
}
