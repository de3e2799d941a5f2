/*
 * Closes the image viewer when its close button is tapped; the dismissal also runs
 * DismissListener, which frees the bitmap.
 */
package jp.norrato.jigtwi.android.imgview;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    final ImageViewDialog dialog;


    CloseClickListener(ImageViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
