package jp.norrato.jigtwi.android.util;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * Payload of the link submenu. Each constant is one choice offered for a link.
 */
public enum LinkAction implements SubMenuPayload {
	BROWSER,	// ブラウザで開く
	URL_TWEET,	// URLを記載したツイートを作成
	IMAGE_SAVE,	// 画像を保存
	IMAGE_VIEW,	// 画像を見る
	CLOSE		// 閉じる

}
