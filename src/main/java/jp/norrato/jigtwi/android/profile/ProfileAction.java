/*
 * Enumerates profile operations usable as sub menu item payloads.
 */
package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * サブメニュー項目として使うプロフィール操作の一覧。
 */
enum ProfileAction implements SubMenuPayload
{
	/**
	 * フォロー。
	 */
	FOLLOW,
	
	/**
	 * ブロック。
	 */
	BLOCK,
	
	/**
	 * リストに追加。
	 */
	ADD_LIST,
	
	MUTE
}
