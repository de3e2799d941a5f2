/*
 * Handles the answer to the confirmation shown before tweeting an image: on YES it registers and
 * shows the prepared tweet dialog, then closes the parent submenu and the viewer; on any answer it
 * closes the confirmation itself.
 */
package jp.norrato.jigtwi.android.imgview;

import android.view.View;

import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.view.DialogButton;

final class ConfirmClickListener implements View.OnClickListener {
    final MenuItemClickListener itemListener;
    final TweetSendingDialog tweetDialog;

    ConfirmClickListener(MenuItemClickListener itemListener, TweetSendingDialog dialog1) {
        this.itemListener = itemListener;
        this.tweetDialog = dialog1;
    }

    @Override
    public final void onClick(View view) {
        //YES の場合
        if (view.getTag().equals(DialogButton.YES.toString())) {
            // ツイートダイアログを表示
            itemListener.dialog.user.setDialog(tweetDialog);
            tweetDialog.show();

            //親のダイアログと自身を閉じる
            if (itemListener.dialog.parentDialog != null) {
                itemListener.dialog.parentDialog.dismiss();
            }
            // Closing the viewer runs DismissListener, so its bitmap is freed once the tweet
            // dialog has taken over.
            itemListener.dialog.dismiss();
        }
        //確認ダイアログを消す
        itemListener.dialog.confirmDialog.dismiss();
    }
}
