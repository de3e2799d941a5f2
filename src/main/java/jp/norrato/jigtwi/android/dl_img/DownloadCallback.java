package jp.norrato.jigtwi.android.dl_img;

/**
 * 画像ダウンロード時のコールバックインタフェース
 */
public interface DownloadCallback {

	/** ロード終了時に呼び出される */
	void onDone();
}
