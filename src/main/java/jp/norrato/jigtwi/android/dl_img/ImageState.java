package jp.norrato.jigtwi.android.dl_img;

/**
 * イメージの状態
 */
public enum ImageState {

	/** イメージも状態も未経験 */
	NONE,

	/** ロード中 */
	LOADING,

	/** キャッシュ済みで表示可能 */
	CACHED,

	/** ダウンロードに失敗経験あり */
	FAIL;
}
