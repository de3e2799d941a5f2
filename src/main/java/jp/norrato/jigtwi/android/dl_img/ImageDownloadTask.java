/*
 * Downloads one image for a url as an AsyncTask. doInBackground starts a worker thread that runs
 * run() and polls it every 50 ms, so cancelling the task interrupts the worker. run() first checks
 * the caches. Otherwise it resolves the url (tweet media, photo page or direct image), downloads
 * the bytes, re-encodes large files as JPEG, decodes a thumbnail and records the result in
 * ImageCache. onPostExecute or onCancelled then reports to ImageDownloadManager and drops
 * references. activeTasks lists tasks from loadImage until release.
 */
package jp.norrato.jigtwi.android.dl_img;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.MediaUrl;
import jp.norrato.jigtwi.android.util.TweetIdParser;
import jp.norrato.jigtwi.android.util.UrlUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.Twitter;

/**
 * 画像ダウンロードタスク
 */
public final class ImageDownloadTask extends AsyncTask<Void, Void, Void> implements
		Runnable, ImageRequest {

	private DownloadCallback callback;
	private Context context;
	private Twitter twitter;
	/**
	 * This is true only through the callback constructor; false lets a cached thumbnail alone end
	 * the task, while true also requires cached bytes.
	 */
	private boolean useCache;
	private String url;
	private Bitmap bitmap;

	private static Object lock = new Object();
	/**
	 * Every change made here happens under lock.
	 */
	public static List<ImageDownloadTask> activeTasks = new ArrayList<ImageDownloadTask>();

	public ImageDownloadTask(
			Context context, Twitter twitter, DownloadCallback callback,
			String url) {
		this(context, twitter, url, true);
		this.callback = callback;
	}

	public ImageDownloadTask(Context context,
			Twitter twitter, String url, boolean useCache) {
		this.context = context;
		this.twitter = twitter;
		this.url = url;
		this.useCache = useCache;
		DebugLog.verbose(url);
	}

	@Override
	protected final void onPreExecute() {
	}

	/**
	 * ロード処理を別スレッドに切り出し、
	 * タスクの終了を監視し、ループブロックする。
	 */
	private Void loadImage() {
		DebugLog.verboseMark();
		ImageCache.putImageState(url, ImageState.LOADING);
		synchronized (lock) {
			activeTasks.add(this);
		}

		// run() works on its own thread, so this AsyncTask thread can keep watching for
		// cancellation.
		Thread th = new Thread(this);
		th.start();

		while (!isCancelled()) {
			if (th.isAlive()) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			} else {
				break;
			}
		}
		// An interrupt does not stop the worker by force; it may still finish and write cache
		// state.
		if (isCancelled()) {
			th.interrupt();
		}
		DebugLog.verboseMark();
		return null;
	}

	/**
	 * 画像読み込みの本体処理 キャッシュから、あるいはネットワークから取得
	 */
	@Override
	public final void run() {
		DebugLog.verboseMark();
		byte[] bytes = null;

		try {
			// キャッシュチェックのみで終了
			bitmap = ImageCache.getImageCache(context, url, ImageSize.THUMBNAIL, true);
			if (bitmap != null) {
				if (!useCache) {
					ImageCache.putImageState(url, ImageState.CACHED);
					return;

				} else {
					// With useCache, a thumbnail in memory is not enough; if no bytes are cached,
					// the image is downloaded again.
					bytes = ImageCache.getImageBytes(context, url);
					if (bytes != null) {
						ImageCache.putImageState(url, ImageState.CACHED);
						return;
					}
				}
			}

		} catch (Exception e) {
			DebugLog.logException(e);
		}

		try {
			try {
				// This local copy is rewritten during resolution; the field keeps the requested
				// url, which is used for the cache keys in the finally block and for the fallback
				// below.
				String url = this.url;
				DebugLog.verbose(url);

				// ステータスページ上のリンク
				String tweetId = TweetIdParser.extractTweetId(url);
				// For a tweet link, the status is loaded and the media entity whose expanded URL
				// carries the same tweet id gives the image url; if none matches, the link itself
				// is opened.
				if (tweetId != null) {
					final twitter4j.Status status = twitter.showStatus(Long
							.parseLong(tweetId));
					final MediaEntity[] mediaEntities = status
							.getMediaEntities();
					for (int i = 0; i < mediaEntities.length; i++) {
						String tid = TweetIdParser
								.extractTweetId(mediaEntities[i]
										.getExpandedURL().toString());
						if (tweetId.equals(tid)) {
							url = mediaEntities[i].getMediaURL().toString();
							break;
						}
					}
					
				// 画像ページの場合、ページを取得して画像URLを解決する
				} else if (MediaUrl.isPhotoPage(url)) {
					// For a photo page, the page is fetched and the image url is resolved from its
					// text.
					byte[] pageBytes = fetchBytes(MediaUrl.getImageUrl(new URL(url)));
					url = MediaUrl.resolveImageUrl(new URL(url),
							new String(pageBytes));
					
				} else {
					// 画像URLを解決する
					url = MediaUrl.getImageUrl(new URL(url));
				}

				// If resolution returns null, the encoded original url is opened instead.
				if (url == null) {
					url = UrlUtils.encodeFileName(this.url);
				}
				URL urlObj = new URL(url);

				URLConnection con = urlObj.openConnection();
				con.setReadTimeout(10000);
				con.setConnectTimeout(10000);
				con.connect();
				InputStream is = con.getInputStream();
				try {
					bytes = ImageLoadTask.readStream(is);
				} finally {
					is.close();
				}

				// 大きい画像は再圧縮する
				if (1024 * 1024 <= bytes.length) {
					DebugLog.verbose("画像容量が大きいので再圧縮。");
					Bitmap bitmap = BitmapUtils.decodeBytes(bytes);
					bytes = BitmapUtils.toJpegBytes(bitmap);
					// This recycles the local bitmap only; the field is separate.
					bitmap.recycle();
				}

				// The field is cleared so that a failed decode leaves null and the finally block
				// records FAIL.
				bitmap = null;
				if (bytes != null) {
					bitmap = BitmapUtils.decodeThumbnail(bytes);
				}
			} catch (Exception e) {
				DebugLog.debug("画像読み込みタスクで例外発生："+e.toString());
			}

		} finally {
			// This block runs only after a download attempt; the cache-hit returns above are
			// outside its try. Results are keyed by the original request url.
			try {
				if (bitmap != null) {
					ImageCache.putImageCache(url, bitmap);
					ImageCache.putImageState(url, ImageState.CACHED);
					ImageCache.insertIconDBCache(context, url, bytes);
				} else {
					// 取得できなかった場合はFAILに
					ImageCache.putImageState(url, ImageState.FAIL);
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * キャンセル時処理 UIスレッドから起動される = onPostExecuteと排反。
	 */
	@Override
	protected final void onCancelled() {
		DebugLog.verbose("cancel!!");
		// A cancelled task also frees its manager slot, because onPostExecute will not run.
		ImageDownloadManager.onTaskFinished();
		release();
	}

	/**
	 * 参照を積極的に断って解放を助ける
	 */
	private void release() {
		// After release, getUrl returns null.
		callback = null;
		bitmap = null;
		context = null;
		url = null;
		twitter = null;
		synchronized (lock) {
			activeTasks.remove(this);
		}
	}

	/**
	 * Return URL.
	 */
	@Override
	public final String getUrl() {
		return url;
	}

	/**
	 * byte[]を取得する。失敗時は null を返す。
	 */
	public static byte[] fetchBytes(String url) {
		// Sends a GET with 5-second timeouts. For https it registers an SSL scheme on port 443 and
		// sends HTTP/1.1 context attributes. A 200 response returns the body, a 3xx response
		// follows Location, and any other status or exception returns null. Each call, including
		// each redirect hop, shuts down its own client.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(new URI(url));
			HttpParams httpparams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpparams, 5000);
			HttpConnectionParams.setSoTimeout(httpparams, 5000);
			httpget.setHeader(
					"User-Agent",
					"Mozilla/5.0 (jigtwi)");
			DebugLog.debug("thumbnailURL", url);

			HttpResponse response = null;
			if (url.indexOf("https://") == 0) {
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
				Scheme sch = new Scheme("https", sf, 443);
				httpclient.getConnectionManager().getSchemeRegistry()
						.register(sch);

				HttpContext hc = new BasicHttpContext();
				hc.setAttribute("http.protocol.version", HttpVersion.HTTP_1_1);
				hc.setAttribute("http.protocol.expect-continue", false);
				hc.setAttribute("http.protocol.content-charset", "UTF-8");

				response = httpclient.execute(httpget, hc);
			} else {
				response = httpclient.execute(httpget);
			}

			int status = response.getStatusLine().getStatusCode();
			// Integer division maps statuses such as 301 or 302 to 3.
			if (status / 100 == 3) {
				String location = response.getFirstHeader("Location")
						.getValue();
				if (!location.startsWith("http://")
						|| !location.startsWith("https://")) {
					location = UrlUtils.resolveUrl(url, location);
				}
				// Each redirect is fetched by a fresh recursive call with its own client.
				return fetchBytes(location);

			} else if (status == HttpStatus.SC_OK) {
				HttpEntity httpentity = response.getEntity();
				return EntityUtils.toByteArray(httpentity);

			} else {
				// Any status that is neither a redirect nor 200 is thrown so the catch returns
				// null.
				throw new Exception("");
			}

		} catch (Exception e) {
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * タスク終了時のイベントハンドラ
	 */
	@Override
	protected final void onPostExecute(Void ret) {
		try {
			// A cancelled task reports through onCancelled, so nothing is reported here, but
			// release still runs.
			if (isCancelled()) {
				return;
			}
			if (callback != null) {
				callback.onDone();
			}
			// The slot is freed only after the callback has run.
			ImageDownloadManager.onTaskFinished();

		} finally {
			release();
		}
	}

	@Override
	protected final Void doInBackground(Void[] params) {
		return loadImage();
	}

}
