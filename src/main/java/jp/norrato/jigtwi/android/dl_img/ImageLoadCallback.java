package jp.norrato.jigtwi.android.dl_img;

/**
 * 画像が読み込まれた際の処理コールバック
 * 
 */
public interface ImageLoadCallback {
	/** 画像読み込みが終了した際に呼び出されるコールバック関数 */
	public void onImageLoaded();
}
