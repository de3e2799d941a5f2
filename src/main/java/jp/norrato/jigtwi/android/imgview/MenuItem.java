/*
 * Lists the viewer's menu buttons, each bound to the view id ImageViewDialog looks up; the
 * declaration order sets each button's slot in the menuButtons array.
 */
package jp.norrato.jigtwi.android.imgview;

import jp.norrato.jigtwi.android.R;

/**
 * メニューボタンです。
 */
public enum MenuItem {
    BRWOSER(R.id.dialog_image_view_browser_button),
    TWEET(R.id.dialog_image_view_tweet_button),
    SAVE(R.id.dialog_image_view_save_button);

    /**
     * ボタンの ID
     */
    private int resId;

    MenuItem(int id) {
        resId = id;
    }

    /**
     * ボタンの ID を返します。
     *
     * @return R.id.xxx
     */
    public final int getResId() {
        return resId;
    }
}
