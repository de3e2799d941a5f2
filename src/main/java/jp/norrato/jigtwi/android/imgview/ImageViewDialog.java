/*
 * Shows a downloaded image in a dialog without a title, with a close button and an optional bottom
 * menu of browser, tweet and save buttons. The constructor decodes the bytes into a bitmap through
 * BitmapUtils, hands it to the ImageCanvas and sets up the listeners: canvas taps go to
 * MenuControllerAdapter, which calls animateMenu, and each button gets a MenuItemClickListener.
 * The tweet text stored as the canvas tag decides whether there is a menu at all. Any dismissal
 * runs DismissListener, which frees the bitmap.
 */
package jp.norrato.jigtwi.android.imgview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.tweetdetail.Callback;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.MediaUrl;
import jp.norrato.jigtwi.android.view.AppDialog;

public class ImageViewDialog extends Dialog {
    //context
    Context context;

    //コールバック
    Callback callback = null;

    //account
    Account twitterAccount;

    //user
    TabViewHost user;

    //ツイートする画像のURL
    String tweetText;

    //ブラウザで開くURI
    String imageUrl;

    //画像のバイト配列
    byte[] imageBytes;

    //bitmap
    Bitmap bitmap;

    //View
    ImageCanvas imageCanvas;
    private ImageView closeButton;

    //メニューボタン
    private View[] menuButtons;
    //メニュー
    View menuLayout;

    //親のダイアログ
    SubMenuDialog parentDialog;

    //確認ダイアログ
    AppDialog confirmDialog;

    /**
     * コンストラクタ
     */
    public ImageViewDialog(Context c, Account account,TabViewHost u, String str, String i, byte[] b) {
        super(c, R.style.transparent_dialog);

        //タイトルにアプリ名入れないようにするやつ
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = c;

        //各種変数のセット
        this.twitterAccount = account;
        this.user = u;
        this.tweetText = str;
        this.imageUrl = i;
        this.imageBytes = b;

        //imageView
        bitmap = BitmapUtils.decodeUpscaledToScreen(context, imageBytes);

        // setContentView must come after requestWindowFeature, because Android rejects window
        // features once content is set.
        setContentView(R.layout.dialog_image_view);
        //外側を押したら閉じるようにする
        setCanceledOnTouchOutside(true);

        //imageView
        imageCanvas = (ImageCanvas)findViewById(R.id.dialog_image_view);
        // updateMenu and MenuControllerAdapter test this tag for null; a null tag removes the menu
        // and makes canvas taps do nothing.
        imageCanvas.setTag(tweetText);
        closeButton = (ImageView)findViewById(R.id.dialog_image_close);

        //imageCanvasのbitmapをセットして
        imageCanvas.setImage(bitmap);
        imageCanvas.setVisibility(View.VISIBLE);
        //半透明のブラックで塗り潰す
        imageCanvas.setBackgroundColor(Color.argb(30, 0, 0, 0));

        //close
        closeButton.setVisibility(View.VISIBLE);

        //tapでメニューを操作する
        imageCanvas.setListener(new MenuControllerAdapter(this));

        //tap Listener
        closeButton.setOnClickListener(new CloseClickListener(this));

        //メニューボタンにListenerを設置する
        updateMenu();

        //閉じた時にBitmapを解放する
        setOnDismissListener(new DismissListener(this));
    }

    /**
     * メニューボタンを設定します。
     */
    private void updateMenu() {
        menuLayout = findViewById(R.id.dialog_image_view_menu_layout);

        //imageCanvasのタグの中身がnullならitemを非表示にする
        if (imageCanvas.getTag() == null) {
            // With no tag the menu layout is removed and menuButtons stays null, so no button gets
            // a listener.
            menuLayout.setVisibility(View.GONE);
            return;
        }

        //各種ボタンのListenerをセットする
        final MenuItem[] items = MenuItem.values();
        // Buttons are stored by enum ordinal, so the array follows MenuItem's order: browser at 0,
        // tweet at 1, save at 2.
        menuButtons = new View[items.length];
        for (MenuItem item : items) {
            final Button button = (Button)findViewById(item.getResId());
            button.setOnClickListener(new MenuItemClickListener(this, item));

            //MediaUrl.isImagePageがfalseならTWEETボタンを隠す
            if (!MediaUrl.isImagePage(tweetText) && item == MenuItem.TWEET) {
                // Only the tweet button depends on MediaUrl.isImagePage; the browser and save
                // buttons show whenever the menu exists.
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }

            //配列にボタンを詰めていく
            menuButtons[item.ordinal()] = button;
        }

    }

    //メニューをアニメーション付きで表示・非表示にする
    void animateMenu(final int visibility) {// 0:表示 8:非表示
        // Asking for the state the menu already has returns at once, so repeated show or hide
        // requests do not replay the slide.
        if (menuLayout.getVisibility() == visibility) {
            return;
        }

        //下へ隠す
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        //表示時は下から出す
        if (visibility == View.VISIBLE) {
            // Both slides move the menu by its own height: hiding runs from offset 0 to 1.0
            // downward, and showing runs from 1.0 back to 0.
            animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        }

        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new MenuAnimationListener(this));

        // Visibility changes before the slide starts; after the 300 ms run, MenuAnimationListener
        // clears the animation so the fillAfter end state does not stay on the view.
        menuLayout.setVisibility(visibility);
        menuLayout.startAnimation(animation);
    }

    /**
     * コールバックを設定します。
     *
     * @param callback
     */
    public final void setCallback(Callback callback) {
        // Read by MenuItemClickListener, which calls onComplete after it opens a tweet dialog
        // without confirmation.
        this.callback = callback;
    }

    /**
     * android.view.WindowManager$BadTokenException を受け止めます。
     */
    @Override
    public void show() {
        // A BadTokenException, raised when the owning window is no longer valid, is logged instead
        // of crashing the caller, and the dialog does not appear.
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            DebugLog.logException(e);
        }
    }
}
