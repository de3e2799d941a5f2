/*
 * Runs when the progress dialog is cancelled, for example by a tap outside it, and asks its
 * running download task to cancel.
 */
package jp.norrato.jigtwi.android.imgview;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    final ProgressImageDialog owner;

    CancelListener(ProgressImageDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (owner.downloader != null) {
            owner.downloader.cancel(false);//true:強制 false:優しく
        }
    }
}
