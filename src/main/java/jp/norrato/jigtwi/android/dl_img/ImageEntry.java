/*
 * Holds one cached image's metadata, its full bitmap and thumbnail, and a reference count. Text
 * fields are normalised only by the constructor; the setters store their arguments unchanged.
 */
package jp.norrato.jigtwi.android.dl_img;

import android.graphics.Bitmap;

/**
 * 画像キャッシュのエントリ
 */
public final class ImageEntry {
	/** タイムスタンプ */
	private long timestamp = 0;

	/** 画像取得元URL */
	private String url = "";

	/** 永続化されているか */
	private boolean persistent = false;

	/** エラーが発生したか */
	private boolean hasError = false;

	/** 画像の説明 */
	private String altText = "";

	/** アンカー（先頭に#を付けた形式) */
	private String anchor = "";

	/** 画像データ */
	private Bitmap bitmap;

	/** サムネイル */
	private Bitmap thumbnail;

	/** 参照カウンタ */
	private int refCount;

	/**
	 * コンストラクタ
	 * 
	 * @param timestamp
	 *            タイムスタンプ
	 * @param url
	 *            画像取得元のURL
	 * @param persistent
	 *            永続化されているか否か
	 * @param hasError
	 *            エラーが発生しているか否か
	 * @param altText
	 *            説明
	 * @param anchor
	 *            アンカー
	 */
	public ImageEntry(final long timestamp, final String url,
			final boolean persistent, final boolean hasError,
			final String altText, final String anchor) {
		this.timestamp = timestamp;
		this.url = url;
		this.persistent = persistent;
		this.hasError = hasError;
		// A null description becomes the empty string.
		this.altText = (altText == null ? "" : altText);
		// A non-empty anchor is stored with a leading #, so "top" becomes "#top"; null or empty
		// gives the empty string.
		this.anchor = (anchor != null && anchor.length() != 0 ? "#" + anchor
				: "");
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUrl() {
		return url;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public boolean hasError() {
		return hasError;
	}

	public String getAltText() {
		return altText;
	}

	public String getAnchor() {
		return anchor;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setError(final boolean hasError) {
		this.hasError = hasError;
	}

	public void setAltText(final String altText) {
		// Null is stored as is here, unlike in the constructor.
		this.altText = altText;
	}

	public void setAnchor(final String anchor) {
		// Unlike the constructor, this stores the anchor as given, without adding #, and allows
		// null.
		this.anchor = anchor;
	}

	public void setBitmap(final Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setThumbnail(final Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * 両方のビットマップが利用可能か
	 * 
	 * @return true:利用可能 false:利用不可能
	 */
	public boolean isReady() {
		// Ready only when both bitmaps exist and neither has been recycled; a missing thumbnail
		// alone makes the entry unusable.
		return (bitmap != null && !bitmap.isRecycled() && thumbnail != null && !thumbnail
				.isRecycled());
	}

	public void incrementRefCount() {
		// The counter only grows here; resetRefCount is the only way back to zero.
		refCount++;
	}

	public int getRefCount() {
		return refCount;
	}

	public void resetRefCount() {
		refCount = 0;
	}
}
