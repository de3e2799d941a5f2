package jp.norrato.jigtwi.android.dl_img;

/** 画像の大きさ */
public enum ImageSize {

	/** アイコン（大） */
	ICON,

	/** サムネイル（ミニ） */
	THUMBNAIL,

	/** ディスプレイいっぱい */
	DISPLAY_SIZE
}
