/*
 * Four constants typed as SubMenuPayload, so sub-menu code can carry them as items.
 */
package jp.norrato.jigtwi.android.tweetdetail;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * Tweetの共有方法のサブメニュー
 */
enum ShareType implements SubMenuPayload
{
	RT,
	QT,
	URL,
	SHARE,
}
