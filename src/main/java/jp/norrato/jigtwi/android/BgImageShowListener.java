/*
 * When the background image dialog appears, hands it the handler's Uri if one was given, and
 * otherwise has it load the current background image. The Uri is read from the handler at show
 * time.
 */
package jp.norrato.jigtwi.android;

import android.content.DialogInterface;

import jp.norrato.jigtwi.android.profile.BgImageEditDialog;

final class BgImageShowListener implements DialogInterface.OnShowListener {
    final BgImageDialogHandler handler;
    final BgImageEditDialog dialog;

    BgImageShowListener(BgImageDialogHandler tabViewActivity5, BgImageEditDialog bgImageEditDialog) {
        this.handler = tabViewActivity5;
        this.dialog = bgImageEditDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        if (this.handler.uri != null) {
            this.dialog.onUriReceived(this.handler.uri);
        } else {
            this.dialog.loadBackgroundImage();
        }
    }
}
