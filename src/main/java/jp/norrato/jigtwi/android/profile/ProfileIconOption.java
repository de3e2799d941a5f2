package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * アイコン選択オプション。
 */
enum ProfileIconOption implements SubMenuPayload {

    /**
     * カメラ。
     */
	CAMERA,
	
	/**
	 * ギャラリー。
	 */
	GALLERY;

}
