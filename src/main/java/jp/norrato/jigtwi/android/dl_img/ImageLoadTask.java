/*
 * Loads one image by URL and records it in ImageCache, falling back to an error icon when loading
 * fails. The AsyncTask's background step marks the URL LOADING, registers the task in the static
 * pending list and starts a worker thread running run(). It then polls that thread every 50 ms so
 * a cancel can interrupt it. run() tries the cache first, then an HTTP download, optionally saving
 * the raw bytes to the database. Afterwards onPostExecute or onCancelled notifies
 * ImageDownloadManager and cleanUp drops the task from pending; cancelAll cancels every pending
 * task.
 */
package jp.norrato.jigtwi.android.dl_img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.UrlUtils;

/**
 * 画像を読み込むためのAsyncTaskクラス
 */
public final class ImageLoadTask extends AsyncTask implements Runnable,
		ImageRequest {
	/**
	 * 画像のURL
	 */
	private String url;
	/**
	 * コンテキスト
	 */
	private Context context;
	/**
	 * 読み込んだ画像
	 */
	private Bitmap loadedBitmap;
	/**
	 * DBのキャッシュを行うか
	 */
	private boolean cacheToDb = false;
	/**
	 * コールバック
	 */
	private ImageLoadCallback callback;
	/**
	 * ロックオブジェクト
	 */
	static Object lock = new Object();
	/**
	 * イメージロードタスクリスト
	 */
	public static List pending = new ArrayList();

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param url
	 *            画像のURL
	 * @param cacheToDb
	 *            DBにキャッシュするか
	 */
	public ImageLoadTask(final Context context, final String url,
			final boolean cacheToDb) {
		this.context = context;
		this.url = url;
		this.cacheToDb = cacheToDb;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param url
	 *            画像のURL
	 * @param callback
	 *            コールバック
	 */
	public ImageLoadTask(final Context context,
			final ImageLoadCallback callback, final String url) {
		// The callback form always caches downloaded bytes to the database.
		this(context, url, true);
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	public AsyncTask execute(final Void[] params) {
		return super.execute(params);
	}

	@Override
	protected Object doInBackground(final Object[] params) {
		return loadInBackground();
	}

	/**
	 * コンテンツのバックグラウンド読み込み処理
	 * 
	 * @return 処理結果
	 */
	private Void loadInBackground() {
		ImageCache.putImageState(url, ImageState.LOADING);
		// 実行中のタスク一覧に登録
		synchronized (lock) {
			// Registration under lock lets cancelAll find this task while it runs.
			pending.add(this);
		}
		final Thread t = new Thread(this);
		t.start();

		while (true) {
			// Cancelling interrupts the worker and stops waiting; the worker's own finally block
			// then records the state.
			if (isCancelled()) {
				// キャンセルされたらスレッドに割り込む
				t.interrupt();
				break;
			}
			if (!t.isAlive()) {
				break;
			}
			try {
				Thread.sleep(50);
			} catch (final Exception e) {
			}
		}
		// The result is always null; callers learn of the image through the cache and the
		// callback.
		return null;
	}

	@Override
	public void run() {
		final String url = this.url;
		try {
			loadedBitmap = ImageCache.getImageCache(context, url,
					ImageSize.ICON, true);
			// A cache hit marks the URL CACHED and returns before the download, skipping the
			// fallback block below.
			if (loadedBitmap != null) {
				ImageCache.putImageState(url, ImageState.CACHED);
				return;
			}
		} catch (final Exception e) {
			DebugLog.logException(e);
		}
		try {
			// {@link URL}を使ってHTTPレスポンスからinputStreamを得る
			InputStream is = null;
			final URL urlOverUrl = new URL(UrlUtils.encodeFileName(url));
			final URLConnection conn = urlOverUrl.openConnection();
			// Reads and the connection each time out after 5000 ms, which ends in the error-icon
			// path.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.connect();
			is = conn.getInputStream();

			// inputStream→バイト配列
			final byte[] responseBytes;
			try {
				responseBytes = readStream(is);
			} finally {
				is.close();
			}
			final Bitmap data = BitmapUtils.decodeBytes(responseBytes);

			// Bytes are saved and cached only when they decode to a bitmap.
			if (data != null && responseBytes != null) {
				if (cacheToDb) {
					ImageCache.insertIconDBCache(context, url, responseBytes);
				}
				ImageCache.putImageCache(url, data);
				ImageCache.putImageState(url, ImageState.CACHED);
			}

			loadedBitmap = data;

		} catch (final Exception e) {
			DebugLog
					.debug("画像読み込みタスクで例外発生：" + e.toString());

		} finally {
			// Storing a success again changes nothing, since putImageCache keeps an existing
			// image. A cancelled load resets the state to NONE, and any other failure stores the
			// error icon under this URL so later lookups get that icon.
			if (loadedBitmap != null) {
				ImageCache.putImageCache(url, loadedBitmap);
				ImageCache.putImageState(url, ImageState.CACHED);
			} else if (isCancelled()) {
				ImageCache.putImageState(url, ImageState.NONE);
			} else {
				final Bitmap bitmap = ((BitmapDrawable) context.getResources()
						.getDrawable(R.drawable.error_icon)).getBitmap();
				ImageCache.putImageCache(url, bitmap);
				ImageCache.putImageState(url, ImageState.CACHED);
			}
		}

	}

	@Override
	protected void onPostExecute(final Object drawable) {
		try {
			if (isCancelled()) {
				// The finally block still runs cleanUp on this early return.
				return;
			}
			if (callback != null) {
				// 画像をセットさせるためのコールバック
				callback.onImageLoaded();
			}
			ImageDownloadManager.onTaskFinished();
		} finally {
			// 後処理、自分をタスク一覧リストから削除
			cleanUp();
		}
	}

	@Override
	protected void onCancelled() {
		DebugLog.verbose("cancel!!");
		ImageDownloadManager.onTaskFinished();
		cleanUp();
	}

	/**
	 * タスク一覧から自分を解放
	 */
	private void cleanUp() {
		// Fields are nulled, so getUrl returns null afterwards.
		loadedBitmap = null;
		context = null;
		url = null;
		callback = null;

		// Removal runs on a new thread so the calling thread does not wait on lock, which
		// cancelAll may hold.
		new Thread() {
			@Override
			public void run() {
				synchronized (lock) {
					pending.remove(ImageLoadTask.this);
				}
			}
		}.start();
	}

	/**
	 * InputStream→ バイト列へ変換
	 * 
	 * @param input
	 *            InputStream
	 * @return バイト列
	 */
	protected static byte[] readStream(final InputStream input) {
		final byte[] buffer = new byte[1024];
		final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

		try {
			while (true) {
				final int readBytes = input.read(buffer);
				// read returns -1 at end of stream; bytes are copied in chunks of up to 1024.
				if (readBytes < 0) {
					break;
				}
				bytesOut.write(buffer, 0, readBytes);
			}
		} catch (final IOException e) {
			DebugLog.logException(e);
			// A read failure yields null, and run() caches nothing from it.
			return null;
		}

		final byte[] imageBuffer = bytesOut.toByteArray();

		try {
			bytesOut.close();
		} catch (final IOException e) {
			DebugLog.logException(e);
		}

		return imageBuffer;
	}

	/**
	 * 全ての読み込みタスクをキャンセルする
	 */
	public static void cancelAll() {
		try {
			if (pending != null) {
				synchronized (lock) {
					for (Iterator iter = pending.iterator(); iter.hasNext();) {
						ImageLoadTask element = (ImageLoadTask) iter.next();
						if (element != null) {
							element.cancel(true);
						}
					}
					// The list is emptied at once, so each cancelled task's later cleanUp finds
					// nothing to remove.
					pending.clear();
				}
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	@Override
	public String getUrl() {
		return url;
	}
}
