/*
 * Keeps decoded images in memory, keyed by URL, together with a per-URL load state and the time
 * each image was last stored or read. All state is static and shared by every caller, and the
 * methods that use the maps first call initImageCacheMap. Reads refresh an entry's time, and each
 * store adds the image's width times height to a running area total. When that total or the entry
 * count reaches its limit, entries older than the average time are dropped. Byte and database
 * storage is delegated to ImageCacheEntry and ImageCacheDb.
 */
package jp.norrato.jigtwi.android.dl_img;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.Map;

import jp.norrato.jigtwi.android.DatabaseHelper;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.KeyedCache;

/**
 * 画像キャッシュ管理クラス
 */
public class ImageCache {
	/**
	 * LRUキャッシュのマップ: key=URL, value=イメージ
	 */
	private static Map sImageMap = new KeyedCache();
	/**
	 * LRUキャッシュのマップ: key=URL, value=キャッシュ時間
	 */
	private static Map sImageTimeMap = new KeyedCache();
	/**
	 * LRUキャッシュの総キャッシュ時間
	 */
	private static long sImageTimeTotal;
	/**
	 * LRUキャッシュのマップ: key=URL, value=ステータス
	 */
	private static Map sImageStateMap = new KeyedCache();
	/**
	 * LRUキャッシュの総キャッシュサイズ
	 */
	private static long sImageTotalArea;
	/**
	 * キャッシュする画像の最大数
	 */
	private static final int IMAGE_CACHE_MAX_NUM = 300; // 画像をキャッシュする最大数
	/**
	 * キャッシュする画像の合計面積の最大値
	 */
	private static final long IMAGE_CACHE_MAX_TOTAL_AREA = 120 * 120 * 48;

	/**
	 * LRUキャッシュ保存マップを初期化
	 */
	private static void initImageCacheMap() {
		// いずれかのマップがnullの場合、再初期化
		if (sImageMap == null || sImageTimeMap == null || sImageStateMap == null) {
			// 新たにマップを生成
			sImageMap = new KeyedCache();
			sImageTimeMap = new KeyedCache();
			sImageStateMap = new KeyedCache();
			// 合計表示エリアを初期化
			sImageTotalArea = 0;
		}
	}

	/**
	 * 引数のURLのIDに対応する画像をキャッシュする
	 * 
	 * @param url
	 *            URL
	 * @param bitmap
	 *            キャッシュする画像
	 */
	public static void putImageCache(final String url, final Bitmap bitmap) {
		initImageCacheMap();
		// 既にキャッシュがあるのでリターン
		if (sImageMap.get(url) != null) {
			// An entry already holding a non-null image is kept as is and its time is not
			// refreshed; a null value stored for the URL is replaced.
			return;
		}
		// マップに画像キャッシュを保存
		sImageMap.put(url, bitmap);
		// キャッシュした時間を記録
		final Long oldTime = (Long) sImageTimeMap.get(url);
		// Subtracting any earlier time keeps sImageTimeTotal equal to the sum of the times
		// currently in sImageTimeMap.
		if (oldTime != null) {
			sImageTimeTotal -= oldTime;
		}
		sImageTimeMap.put(url, System.currentTimeMillis());
		sImageTimeTotal += (Long) sImageTimeMap.get(url);
		// 表示エリアを計測
		if (bitmap != null) {
			sImageTotalArea += bitmap.getWidth() * bitmap.getHeight();
		}
		// キャッシュ枚数が最大値に達するか
		// 表示エリアが最大値に達する場合に、古いものを削除し容量に余裕を持たせる
		if (sImageTotalArea >= IMAGE_CACHE_MAX_TOTAL_AREA
				|| sImageMap.size() >= IMAGE_CACHE_MAX_NUM) {
			// The limits are 300 entries or 120*120*48 = 691,200 pixels, the area of 48 images of
			// 120 by 120.
			DebugLog.verbose("removed old images");
			long totalTime = 0;
			// avgTime is the entry count, so sImageTimeTotal / avgTime is the mean timestamp.
			int avgTime = sImageMap.size();
			// キャッシュをLRUアルゴリズムに基づき整理
			for (final Iterator i = sImageMap.keySet().iterator(); i
					.hasNext();) {
				final String key = (String) i.next();
				// Entries strictly older than the mean are evicted. For times 100, 200 and 600 the
				// total is 900 and the mean is 300, so the first two go, totalTime becomes 300 and
				// the total falls to 600.
				if ((sImageTimeTotal / avgTime) > (Long) sImageTimeMap.get(key)) {
					// 削除するタイミングで合計キャッシュ時間から引くため記録をとる
					final long count = (Long) sImageTimeMap.get(key);
					// キャッシュ時間を削除
					sImageTimeMap.remove(key);
					// 画像の状態を削除
					sImageStateMap.remove(key);
					// 合計表示エリアから引く
					final Bitmap bitmapOlp = (Bitmap) sImageMap.get(key);
					// The evicted image's area is taken off the running total before its slot is
					// nulled and removed from the map.
					if (bitmapOlp != null) {
						sImageTotalArea -= bitmapOlp.getWidth()
								* bitmapOlp.getHeight();
					}
					// ここでnullをputし画像のリソースを破棄
					sImageMap.put(key, null);
					// mapから引く
					i.remove();
					// 削除するタイミングで合計キャッシュ時間から引くため足しておく
					totalTime += count;
				}
			}
			// 合計キャッシュ時間を削除した数だけ引く
			sImageTimeTotal -= totalTime;
		}
	}

	/**
	 * 指定されたURLからキャッシュされた画像を読み込む
	 * 
	 * @param context
	 *            コンテキスト
	 * @param url
	 *            URL（キャッシュされていない場合、この引数をもとにして読み込まれる）
	 * @return キャッシュされたBitmap（無い場合はnull）
	 */
	public static Bitmap getImageCache(final Context context, final String url) {
		return getImageCache(context, url, ImageSize.ICON, true);
	}

	public static Bitmap getImageCache(final Context context,
			final String url, final ImageSize size,
			final boolean putOnMemory) {
		initImageCacheMap();
		Bitmap image = null;
		try {
			// マップからURLをKeyに保存された画像を返す
			image = (Bitmap) sImageMap.get(url);
			// キャッシュがあればその画像を返す
			if (image != null) {
				// このキャッシュ時間にあわせて合計キャッシュ時間更新
				sImageTimeTotal -= (Long) sImageTimeMap.get(url);
				// A hit moves the entry's time to now and swaps the old time out of the total, so
				// recently read images survive eviction.
				sImageTimeMap.put(url, System.currentTimeMillis());
				sImageTimeTotal += (Long) sImageTimeMap.get(url);
			} else if (putOnMemory) {
				// URLを使用して読み込み
				image = ImageCacheEntry.loadBitmap(context, url, size);
			}
		} catch (final Exception e) {
			// なにもしない
		}
		// On a miss, the bitmap from ImageCacheEntry.loadBitmap is returned without being added to
		// this map. Any exception is swallowed, and whatever was read so far, possibly null, is
		// returned.
		return image;
	}

	/**
	 * 画像のバイト列を取得する
	 * 
	 * @param context
	 *            コンテキスト
	 * @param url
	 *            画像を取得するURL
	 * @return 画像のバイト列
	 */
	public static byte[] getImageBytes(final Context context, final String url) {
		return ImageCacheEntry.loadDataByUrl(context, url);
	}

	/**
	 * 対応するURLの画像の読み出し状態をキャッシュに保存する
	 * 
	 * @param url
	 *            URL
	 * @param state
	 *            読み込み状態
	 */
	public static void putImageState(final String url, final ImageState state) {
		initImageCacheMap();
		sImageStateMap.put(url, state);
	}

	/**
	 * URLで画像バイナリキャッシュ状態を応答する
	 * 
	 * @param url
	 *            画像URL
	 * @return キャッシュステータス
	 */
	public static ImageState getImageState(final String url) {
		initImageCacheMap();
		ImageState state = (ImageState) sImageStateMap
				.get(url);
		if (state == null) {
			// URLs with no recorded state report NONE.
			state = ImageState.NONE;
		}
		return state;
	}

	/**
	 * キャッシュから対応する画像のバイナリを削除する
	 * 
	 * @param url
	 *            URL
	 */
	public static void clearCache(final String url) {
		initImageCacheMap();
		// マップ更新のためロック
		synchronized (sImageMap) {
			// マップから当該要素を削除
			final Bitmap removed = (Bitmap) sImageMap.remove(url);
			// Area and time are subtracted only for what was actually present, so clearing an
			// unknown URL leaves the totals unchanged.
			if (removed != null) {
				sImageTotalArea -= removed.getWidth() * removed.getHeight();
			}
			sImageStateMap.remove(url);
			final Long removedTime = (Long) sImageTimeMap.remove(url);
			if (removedTime != null) {
				sImageTimeTotal -= removedTime;
			}
		}
	}

	/**
	 * キャッシュから全ての画像のバイナリを削除する
	 */
	public static void clearCache() {
		initImageCacheMap();
		// マップ更新のためロック
		synchronized (sImageMap) {
			// マップのクリア
			sImageMap.clear();
			sImageStateMap.clear();
			sImageTimeMap.clear();
			// 提示中の画像の合計表示エリアをリセット
			sImageTotalArea = 0;
			sImageTimeTotal = 0;
		}
	}

	/**
	 * データーベースにバイト配列でアイコンを保存する
	 * 
	 * @param context
	 *            コンテキスト
	 * @param url
	 *            画像URL
	 * @param iconByte
	 *            保存するバイト配列
	 */
	public static void insertIconDBCache(final Context context,
			final String url, final byte[] iconByte) {
		ImageCacheEntry.saveAndTrim(context, url, iconByte);
	}

	/**
	 * Clears the maps without recreating them and resets both totals; unlike the other map methods
	 * it skips initImageCacheMap and tolerates null maps.
	 */
	public static void destroy() {
		if (sImageMap != null) {
			sImageMap.clear();
		}
		if (sImageStateMap != null) {
			sImageStateMap.clear();
		}
		if (sImageTimeMap != null) {
			sImageTimeMap.clear();
		}
		sImageTotalArea = 0;
		sImageTimeTotal = 0;
	}

	public static void deleteAllIconDBCache(final Context context) {
		// Removes every stored icon through ImageCacheDb; the in-memory maps are untouched.
		ImageCacheDb.clearEntries(DatabaseHelper.getInstance(context)
				.getReadableDatabase());
	}
	
}
