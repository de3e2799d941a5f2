/*
 * Codes for the actions in a user's submenu, passed as the submenu payload.
 */
package jp.norrato.jigtwi.android.users;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * ユーザーのサブメニューのコード
 */
enum UserMenuAction implements SubMenuPayload {
	SHOW_TL,
	SHOW_PROFILE,
	SEND_TWEET,
	SEND_DM,
	DELETE_FROM_LIST,
	SEARCH_TO_USER_TWEET;
}
