package jp.norrato.jigtwi.android.lists;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * リストメニューからリスト画面を表示するときの種類。
 */
enum ListScreenType implements SubMenuPayload {
	
	/** タイムラインタブを表示。 */
	SHOW_TL,
	
	/** リストユーザ一覧を表示。 */
	USER_LIST,
	
	/** プロフィールを表示。 */
	PROFILE
}
