/*
 * Two constants, ALL and SINGLE, usable wherever a SubMenuPayload is expected.
 */
package jp.norrato.jigtwi.android.tweetdetail;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

enum SelectionMode implements SubMenuPayload
{
	ALL,
	SINGLE,
}
