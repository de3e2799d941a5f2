package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * プロフィールメニューオプション。
 */
enum ProfileMenuOption implements SubMenuPayload {

    /**
     * リスト追加。
     */
    ADD_LIST,

	/**
	 * プロフィール編集。
	 */
	EDIT_PROFILE,

	/**
	 * 背景画像編集。
	 */
	EDIT_BG;

}
