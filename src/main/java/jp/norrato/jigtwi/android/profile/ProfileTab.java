/*
 * Defines the profile tab entry, supplying its layout id and reapplying the preferred text size to
 * its view on refresh.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.Context;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.pref.AppPreferences;

/**
 * プロフィールタブ。
 */
public final class ProfileTab extends TabItem {

    //------------------------------------------------------------------------------
    // コンストラクタ
    //------------------------------------------------------------------------------

    /**
     * コンストラクタ。
     * @param index		タブ番号
     * @param context	コンテキスト
     */
    public ProfileTab(long id, int index, Context context) {
        super(id, index, context);
    }

    //------------------------------------------------------------------------------
    // オーバーライド
    //------------------------------------------------------------------------------

    @Override
    public final int getLayoutId() {
        return R.layout.tab_profile;
    }

    /**
     * With no view yet there is nothing to resize, so refresh then does nothing.
     */
    @Override
    public final void refresh() {
        // テキストサイズを調整する。
        if (view != null) {
            AppPreferences.applyTextSize(context, view);
        }
    }
}
