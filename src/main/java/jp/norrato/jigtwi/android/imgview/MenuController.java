package jp.norrato.jigtwi.android.imgview;

/**
 * 画像キャンバスのタップ操作からメニューを制御するためのコントローラです。
 */
public interface MenuController {

    /**
     * メニューを隠します。
     */
    void hideMenu();

    /**
     * メニューを表示します。
     */
    void showMenu();

    /**
     * メニューの表示を反転させます。
     */
    void toggleMenu();
}
