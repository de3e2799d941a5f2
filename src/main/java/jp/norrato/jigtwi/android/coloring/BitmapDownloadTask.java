/*
 * Fetches one theme's preview PNG on a background thread and stores a decoded bitmap in
 * BitmapCache under the theme name exactly as passed. It then hands the result to the callback on
 * the UI thread. startDownload is the only way to create and run a task.
 */
package jp.norrato.jigtwi.android.coloring;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;

import jp.norrato.jigtwi.android.util.BitmapUtils;

public final class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

	private BitmapCallback callback;
	/**
	 * The theme this task fetches, read by downloadBitmap on the background thread.
	 */
	private final String name;

	@Override
	protected Bitmap doInBackground(String... params) {
		// The execute arguments are unused; the theme comes from the name field.
		return downloadBitmap();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// The callback also gets null, both on IOException and when decoding yields no bitmap.
		if (callback != null) {
			callback.onBitmapLoaded(result);
		}
	}

	private BitmapDownloadTask(BitmapCallback callback, String name) {
		this.callback = callback;
		this.name = name;
	}

	public static void startDownload(BitmapCallback callback, String name) {
		new BitmapDownloadTask(callback, name).execute();
	}

	private Bitmap downloadBitmap() {
		try {
			// The file name is the lowercased theme name, e.g. BLUE gives blue.png.
			String urlString = "https://cdn.example/themes/5/"
				+ name.toLowerCase() + ".png";
			URL url = new URL(urlString);
			Bitmap b = BitmapUtils.decodeStream(url.openStream());
			if (b != null) {
				BitmapCache.putBitmap(name, b);
			}
			return b;
		} catch (IOException e) {
			return null;
		}
	}
}
