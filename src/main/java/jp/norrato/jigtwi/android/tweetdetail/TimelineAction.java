/*
 * Five constants carried as SubMenuPayload values by menu code that accepts that interface.
 */
package jp.norrato.jigtwi.android.tweetdetail;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * タイムラインのメニュー項目
 */
enum TimelineAction implements SubMenuPayload
{
	SHOW_TL,
	SHOW_PROFILE,
	SEND_TWEET,
	SEND_DM,
	SEARCH_TO_USER_TWEET,
}
