/*
 * Fetches a zip of theme thumbnails once per cache lifetime and unpacks each entry into
 * ColoringCache, keyed by file name without its extension. A loading view in
 * ColoringSelectActivity is shown before the work if the cache is empty and hidden afterwards, and
 * the callback then gets true on success. The context must be a ColoringSelectActivity, because
 * onPreExecute casts it.
 */
package jp.norrato.jigtwi.android.coloring;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadTask;
import jp.norrato.jigtwi.android.util.DebugLog;

public final class ColoringZipLoader extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private BooleanCallback callback;
	private LinearLayout loadingLayout;
	private String themeName;

	@Override
	protected Boolean doInBackground(Void... params) {
		return downloadAndExtract();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
		}

		if (callback != null) {
			callback.onResult(result);
		}
	}

	private ColoringZipLoader(Context context, BooleanCallback callback, String themeName) {
		this.context = context;
		this.callback = callback;
		this.themeName = themeName;
	}

	public static void startLoading(Context context, BooleanCallback callback) {
		// The archive name is fixed to preview, so this downloads preview.zip.
		ColoringZipLoader zipLoader = new ColoringZipLoader(context, callback, "preview");
		zipLoader.execute();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		loadingLayout = (LinearLayout)
				((ColoringSelectActivity)context).findViewById(R.id.loading_preview_layout);
		// The loading view is shown only when a download will actually happen.
		if (!ColoringCache.isCacheLoaded()) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	private Boolean downloadAndExtract() {

		// if already loaded, donot download again !
		if (ColoringCache.isCacheLoaded()) {
			return true;
		}

		String urlString = "https://cdn.example/themes/5/"
			+ themeName.toLowerCase() + ".zip";

		// fetchBytes returning null counts as a failed download.
		byte[] dataBytes = ImageDownloadTask.fetchBytes(urlString);

		if (dataBytes == null) {
			return false;
		}

		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(dataBytes);
		ZipInputStream zipInputStream = new ZipInputStream(byteInputStream);
		try {
			ZipEntry e;
			// An archive with no entries still returns true yet leaves the cache unloaded.
			while ((e = zipInputStream.getNextEntry()) != null) {
				String name = e.getName();
				// Only the last extension is cut, e.g. blue.png becomes blue and a.b.png becomes
				// a.b; names without a dot stay whole.
				int indexOfDot = name.lastIndexOf(".");
				if (indexOfDot != -1) {
					name = name.substring(0, indexOfDot);
				}

				ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
				OutputStream os = new BufferedOutputStream(byteOutputStream);
				boolean isSuccess = false;
				try {
					byte[] buffer = new byte[10240]; // 10k
					int i;
					// read on a ZipInputStream stops at the end of the current entry, so this loop
					// copies one entry.
					while ((i = zipInputStream.read(buffer)) != -1) {
						os.write(buffer, 0, i);
					}
					isSuccess = true;
				} catch (Throwable t) {
					// pass
				} finally {
					try {
						os.close();
					} catch (Throwable t) {
						// pass
					}
				}

				// The buffered stream was closed above, which flushes it, so toByteArray sees
				// every byte.
				if (isSuccess) {
					ColoringCache.putBytes(name, byteOutputStream.toByteArray());
					byteOutputStream.close();
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			DebugLog.logException(e);
			return false;
		} finally {
			try {
				zipInputStream.close();
				byteInputStream.close();
			} catch (Exception e) {
				DebugLog.logException(e);
			}
		}

		return true;
	}
}
