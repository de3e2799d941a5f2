/*
 * Shows a progress dialog while an image downloads in the background, and starts the download from
 * the constructor as soon as the dialog is built. ImageDownloadTask reports to
 * ImageDownloadCallback, which closes this dialog and opens the viewer or an error dialog using
 * the fields kept here, while CancelListener cancels the task if the user cancels the dialog.
 * setCallback only has an effect if it is called before the download finishes, since the callback
 * reads the field at that point.
 */
package jp.norrato.jigtwi.android.imgview;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadTask;
import jp.norrato.jigtwi.android.tweetdetail.Callback;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;

/**
 * 画像の展開中に表示するプログレスダイアログです。バックグラウンドで、キャッシュに画像を保存します。
 *
 */
public final class ProgressImageDialog extends Dialog {

    //context
    Context context;

    //コールバック
    Callback callback = null;

    //account
    Account twitterAccount;

    //user
    TabViewHost user;

    //画像のURI
    String imageUrl;

    //エラー時にブラウザで開くURI
    String fallbackUrl;

    //画像のバイト配列
    byte[] imageBytes;

    //エラーダイアログ
    AppDialog errorDialog;

    //サムネイル
    private ImageView thumbnail;

    //DLタスク
    ImageDownloadTask downloader;

    public ProgressImageDialog(Context c, Account account, TabViewHost u, String url, final String fbUrl) {
        // The account must be non-null, since the constructor reads its Twitter client to start
        // the download.
        super(c, R.style.transparent_dialog_progress);
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        context = c;

        //各グローバル変数に値代入
        twitterAccount = account;
        user = u;
        imageUrl = url;
        fallbackUrl = fbUrl;

        // Without a separate fallback, the error dialog's browser option and the viewer's browser
        // button both use the image URL itself.
        if (fallbackUrl == null) {
            fallbackUrl = imageUrl;
        }

        setContentView(R.layout.dialog_pre);
        setCanceledOnTouchOutside(true);
        //サムネイルセット
        thumbnail = new ImageView(context);
        thumbnail.setTag(imageUrl);

        //callbackを生成して
        ImageDownloadCallback downloadCallback = new ImageDownloadCallback(this);

        //DLタスクにコンテキストとアカウント、コールバックとURLを引数に生成
        downloader = new ImageDownloadTask(context, twitterAccount.getTwitter(), downloadCallback, imageUrl);
        //非同期実行
        downloader.execute();
        setOnCancelListener(new CancelListener(this));
    }

    /**
     * コールバックを設定します。
     *
     * @param callback
     */
    public final void setCallback(Callback callback) {
        this.callback = callback;

    }

    /**
     * android.view.WindowManager$BadTokenException を受け止めます。
     */
    @Override
    public final void show() {
        // A BadTokenException from showing over a window that is no longer valid is logged instead
        // of crashing; the download started in the constructor keeps running either way.
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            DebugLog.logException(e);
        }
    }

}
