package jp.norrato.jigtwi.android.compose;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * ツイート内における画像に対するアクション
 */
enum ImageAction implements SubMenuPayload {
	/** 画像の追加（カメラ） */
	CAMERA,
	/** 画像の追加（ギャラリー） */
	GALLERY,
	/** 画像の差し替え（カメラ） */
	CAMERA_OVERWRITE,
	/** 画像の差し替え（ギャラリー） */
	GALLERY_OVERWRITE,
	/** 画像プレビュー */
	VIEW,
	/** 画像の削除 */
	DELETE
}
