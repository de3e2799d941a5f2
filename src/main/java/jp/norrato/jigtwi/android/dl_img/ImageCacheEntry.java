/*
 * Holds one cached image row (id, url, raw bytes, time string) and offers static helpers built on
 * ImageCacheDb. loadDataByUrl and loadBitmap read the bytes stored for a url and decode them
 * according to ImageSize; they also put thumbnails and icons into ImageCache's memory cache with
 * state CACHED. saveAndTrim inserts new bytes and then deletes the oldest rows so the table keeps
 * at most 300.
 */
package jp.norrato.jigtwi.android.dl_img;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import jp.norrato.jigtwi.android.DatabaseHelper;
import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * イメージキャッシュのエントリ
 */
public final class ImageCacheEntry {

	/**
	 * This stays 0 until the row is stored; ImageCacheDb treats a non-positive id as not yet
	 * stored.
	 */
	private long rowId;
	private String url;
	private byte[] data;
	private String time;

	public final void setRowId(long rowId) {
		this.rowId = rowId;
	}
	public final long getRowId() {
		return rowId;
	}

	public final void setUrl(String url) {
		this.url = url;
	}
	public final String getUrl() {
		return url;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}
	public final byte[] getData() {
		return data;
	}

	public final void setTime(String time) {
		this.time = time;
	}
	public final String getTime() {
		return time;
	}
	/**
	 * Query data of the url.
	 */
	protected static byte[] loadDataByUrl(Context context, String url) {
		ImageCacheEntry[] entries = ImageCacheDb.queryEntries(context, "url=?", new String[]{url});
		// saveAndTrim always inserts, so one url can have several rows; the first row the query
		// returns is used, and no order is requested.
		if (entries.length == 0) {
			return null;
		}
		return entries[0].getData();
	}

	/**
	 * Query bitmap of the url.
	 */
	protected static Bitmap loadBitmap(Context context, String url, ImageSize imageSize) {
		byte[] bytes = loadDataByUrl(context, url);
		if (bytes == null) {
			return null;
		}

		Bitmap bitmap;
		// THUMBNAIL uses a thumbnail decode, ICON a plain full decode, and any other size
		// (DISPLAY_SIZE) a decode scaled to the screen.
		if (imageSize == ImageSize.THUMBNAIL) {
			bitmap = BitmapUtils.decodeThumbnail(bytes);
		} else if (imageSize == ImageSize.ICON) {
			bitmap = BitmapUtils.decodeBytes(bytes);
		} else {
			bitmap = BitmapUtils.decodeScaledToScreen(context, bytes);
		}
		// Display-size bitmaps are only returned, never kept in the memory cache.
		if (bitmap != null && (imageSize == ImageSize.THUMBNAIL || imageSize == ImageSize.ICON) ) {
			ImageCache.putImageCache(url, bitmap);
			ImageCache.putImageState(url, ImageState.CACHED);
		}
		return bitmap;
	}

	/**
	 * Save image cache.
	 */
	protected static synchronized void saveAndTrim(
			Context context, String url, byte[] bytes) {
		// The method is synchronized on the class, so an insert and its trim never interleave with
		// another thread's.
		DatabaseHelper helper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			ImageCacheEntry entry = new ImageCacheEntry();
			entry.setUrl(url);
			entry.setData(bytes);
			entry.setTime("" + System.currentTimeMillis());
			// The new entry has rowId 0, so this always inserts a new row, even when the url is
			// already cached.
			ImageCacheDb.upsertEntries(new ImageCacheEntry[]{entry}, context);

			helper = DatabaseHelper.getInstance(context);
			db = helper.getWritableDatabase();

			// キャッシュ数が300を超えた時、古いものから超過分を削除する
			String query = "select count(*) from imagedbcache";
			int cState = 0;
			try {
				cursor = db.rawQuery(query, null);
				cursor.moveToFirst();
				cState = cursor.getInt(0);
				// If the count is 305, limit becomes "5" and the five rows with the smallest time
				// are deleted, leaving 300.
				if (cState > 300) {
					// time is compared as text; millisecond strings with the same number of digits
					// sort the same way as the numbers.
					query = "_id in (select _id from imagedbcache order by time asc limit ?)";
					String limit = (cState - 300) + "";
					db.delete("imagedbcache", query, new String[] { limit });
				}
			} catch (Exception e) {
				// If the trim fails, the error is logged and the row just saved is kept.
				DebugLog.logException(e);
			}

		} finally {
			if (cursor != null) { try { cursor.close(); } catch (Exception e) {} }
		}

	}

}
