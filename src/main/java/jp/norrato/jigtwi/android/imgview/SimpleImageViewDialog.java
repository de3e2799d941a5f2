/*
 * Image viewer without a menu: the tweet text is passed as null, so the canvas tag is null, the
 * menu is removed and canvas taps do nothing.
 */
package jp.norrato.jigtwi.android.imgview;

import android.content.Context;

import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.twitter.Account;

/**
 * メニュー無しのイメージビューです。
 */
public final class SimpleImageViewDialog extends ImageViewDialog {

    /**
     * コンストラクタ
     * URLはnullのまま生成するので、メニューは表示されません。
     */

    public SimpleImageViewDialog(Context c, Account a, TabViewHost u, byte[] b) {
        super(c, a, u, null, null, b);

    }

}
