/*
 * Payload values for a list's sub-menu items, where EDIT and DELETE join the two display actions.
 */
package jp.norrato.jigtwi.android.lists;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * リストメニューから実行されるアクション名。
 */
enum ListMenuAction implements SubMenuPayload {
	
	/** タイムラインタブを表示。 */
	SHOW_TL,
	
	/** リストユーザ一覧を表示。 */
	USER_LIST,
	
	EDIT,
	
	DELETE

}
