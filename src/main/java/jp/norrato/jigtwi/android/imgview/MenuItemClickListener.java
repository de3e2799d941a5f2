/*
 * Carries out one menu action of an ImageViewDialog, chosen by the MenuItem it was built with.
 * Browser opens the viewer's imageUrl with an ACTION_VIEW intent and closes the viewer. Tweet
 * builds a tweet dialog from the viewer's text and then either asks for confirmation or opens the
 * dialog at once. Save checks storage, writes the image bytes and reports the result by toast or
 * error dialog. Each follow-up dialog goes into the viewer's confirmDialog field, where the small
 * listeners close it.
 */
package jp.norrato.jigtwi.android.imgview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.compose.TweetType;
import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.FileStorage;
import jp.norrato.jigtwi.android.view.DialogFactory;

final class MenuItemClickListener implements View.OnClickListener {
    final ImageViewDialog dialog;
    final MenuItem item;

    MenuItemClickListener(ImageViewDialog dialog, MenuItem item) {
        this.dialog = dialog;
        this.item = item;
    }

    /**
     * ID に対応した処理をします。
     *
     * @param v Button
     */
    @Override
    public final void onClick(View v) {
        //ブラウザボタン
        if (item == MenuItem.BRWOSER) {
            //Intent生成
            Uri uri = Uri.parse(dialog.imageUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ActivityLifecycleHook.logEvent("OPEN_BROWSER");
            try {
                //intent起動
                dialog.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A missing handler is only logged; the viewer still closes below.
                DebugLog.logException(e);
            }
            //終了
            dialog.dismiss();

        } else //ツイートボタン
        if (item == MenuItem.TWEET) {

            // テキストに画像URLを付加
            final TweetSendingDialog tweetDialog = new TweetSendingDialog(dialog.context, dialog.user, dialog.twitterAccount, " " + dialog.tweetText, TweetType.TWEET_URL);

            // An active host gets a confirmation first, shown by the viewer's context cast to
            // TabViewActivity; ConfirmClickListener opens the tweet dialog on YES.
            if (dialog.user.isActive()) {
                // 確認ダイアログを表示
                dialog.confirmDialog = ((TabViewActivity)dialog.context).showConfirmDialog(new ConfirmClickListener(this, tweetDialog));
                dialog.confirmDialog.show();

            } else {
                // ツイートダイアログを表示
                dialog.user.setDialog(tweetDialog);
                tweetDialog.show();

                //自身を閉じる
                dialog.dismiss();

                // Only this direct path calls onComplete; the confirmed path in
                // ConfirmClickListener does not.
                if (dialog.callback != null) {
                    dialog.callback.onComplete();
                }
            }

        } else //保存ボタン
        if (item == MenuItem.SAVE) {

            //ストレージチェック
            final String storageCheck = FileStorage.checkStorage(dialog.context, true);
            // A null result means storage can be used; any other value is the message shown in the
            // storage error dialog below.
            if (storageCheck == null) {
                //保存処理
                final Uri saved = FileStorage.saveImage(dialog.context.getContentResolver(), dialog.imageBytes);
                // A null Uri from saveImage means the write failed.
                if (saved != null) {
                    //成功
                    Toast.makeText(dialog.context, dialog.context.getString(R.string.toast_save_image), Toast.LENGTH_LONG).show();
                } else {
                    //失敗
                    final CancelClickListener listener = new CancelClickListener(this);
                    // This failure dialog closes on any button through CancelClickListener, while
                    // the storage error dialog below closes only on OK.
                    dialog.confirmDialog = DialogFactory.newErrorDialog(dialog.context, dialog.context.getString(R.string.dialog_message_error_save_image), listener);
                    dialog.confirmDialog.show();
                }
            } else {
                //ストレージのエラーを表示
                final OkClickListener listener = new OkClickListener(this);
                dialog.confirmDialog = DialogFactory.newErrorDialog(dialog.context, storageCheck, listener);
                dialog.confirmDialog.show();
            }
        }
    }
}
