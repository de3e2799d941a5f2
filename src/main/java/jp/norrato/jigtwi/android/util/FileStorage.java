/*
 * Wraps file access for the app: external-storage state checks mapped to localized error messages,
 * byte and UTF-8 text reads and writes on app-private internal files, and saving JPEG bytes into
 * the shared image collection. The read and write helpers swallow errors and report them as null
 * or false. saveImage names the picture from the current time. insertImage writes it according to
 * the API level: before Android 10 as a file under SAVE_DIR that the MediaStore row points to, and
 * from Android 10 on through a stream opened on the new row.
 */
package jp.norrato.jigtwi.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.norrato.jigtwi.android.R;

/**
 * ファイルストレージに関するユーティリティクラスです。
 */
public final class FileStorage {

	/**
	 * BASE_DIR and SAVE_DIR are computed once, when the class loads, from the external storage
	 * root at that moment.
	 */
	public static final String BASE_DIR = Environment.getExternalStorageDirectory().getPath() + "/jp/norrato/jigtwi/";

	private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final String SAVE_DIR = Environment.getExternalStorageDirectory().toString() + "/jigtwi";

	/**
	 * 外部ストレージエラーを取得します。
	 * @param context	コンテキストです。
	 * @param isSave	保存に関するエラー時は true を、読み込み時のエラーの場合 false を指定します。
	 * @return 外部ストレージエラーがない場合は null を、エラー時は対応するエラー文字列を返却します。
	 */
	public static String checkStorage(final Context context, final boolean isSave) {
		// Only MEDIA_MOUNTED counts as usable. MEDIA_SHARED gets the busy message and every other
		// state gets the not-mounted one, each in a save or a load variant.
		final String errorStage = Environment.getExternalStorageState();
		if (!errorStage.equals(Environment.MEDIA_MOUNTED)) {
			if (errorStage.equals(Environment.MEDIA_SHARED)) {
				return isSave ? context.getString(R.string.dialog_message_error_busy_dlg_save_image) : context
						.getString(R.string.dialog_message_error_busy_dlg_load_image);
			} else {
				return isSave ? context.getString(R.string.dialog_message_error_no_mounted_dlg_save_image) : context
						.getString(R.string.dialog_message_error_no_mounted_dlg_load_image);
			}
		}
		return null;
	}

	/**
	 * ファイルをバイト列として読み込みます。
	 * @param fileName	ファイル名です。
	 * @param context	コンテキストです。
	 * @return バイト列を返却します。
	 */
	public static byte[] readFileBytes(final String fileName, final Context context) {
		// Returns null if the file cannot be opened or read. The loop stops when read returns 0 or
		// -1.
		byte[] bytes = null;
		InputStream is = null;
		try {

			is = context.openFileInput(fileName);

			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[10240];
			for (int length = 0; (length = is.read(buffer)) > 0;) {
				bos.write(buffer, 0, length);
			}
			// Clearing is after a clean close keeps the fallback below from closing it twice;
			// after an IOException it is still set and gets closed there.
			is.close();

			bytes = bos.toByteArray();
			bos.close();
			is = null;

		} catch (final IOException e) {
		}
		try {
			if (is != null) {
				is.close();
				is = null;
			}
		} catch (final Throwable th) {
		}
		return bytes;
	}

	/**
	 * ファイルをテキストとして読み込みます。
	 * @param fileName	ファイル名です。
	 * @param context	コンテキストです。
	 * @return テキストを返却します。
	 */
	public static String readFileText(final String fileName, final Context context) {
		String text = null;
		try {

			// A null from readFileBytes passes through as null; the bytes are decoded as UTF-8.
			final byte[] bytes = FileStorage.readFileBytes(fileName, context);
			if (bytes != null) {

				text = new String(bytes, "UTF-8");
			}
		} catch (final Throwable th) {
		}
		return text;
	}

	/**
	 * バイト列をファイルへ書き出します。
	 * @param fileName	ファイル名です。
	 * @param bytes		書き出すバイト列です。
	 * @param context	コンテキストです。
	 * @return 成功した場合true
	 */
	public static boolean writeFileBytes(final String fileName, final byte[] bytes, final Context context) {
		boolean ok = false;
		OutputStream os = null;
		try {

			// MODE_PRIVATE replaces any existing file of that name. ok becomes true only after the
			// whole array is written, and a failure on close does not change it.
			os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			os.write(bytes);

			ok = true;
		} catch (final Throwable th) {
		}
		try {
			if (os != null) {
				os.close();
				os = null;
			}
		} catch (final Throwable th) {
		}
		return ok;
	}

	/**
	 * テキストをファイルへ書き出します。
	 * @param fileName	ファイル名です。
	 * @param text		書き出すテキストです。
	 * @param context	コンテキストです。
	 * @return 成功した場合true
	 */
	public static boolean writeFileText(final String fileName, final String text, final Context context) {
		try {

			// Encoding as UTF-8 lets readFileText restore the same text; a null text reaches the
			// catch and returns false.
			return FileStorage.writeFileBytes(fileName, text.getBytes("UTF-8"), context);
		} catch (final Throwable th) {
		}
		return false;
	}

	public static boolean exists(final String fileName, final Context context) {

		try {
			// Linear scan of the app's private file names for an exact match; any failure gives
			// false.
			final String[] localFiles = context.fileList();
			for (final String localFile : localFiles) {
				if (localFile.equals(fileName)) {
					return true;
				}
			}
		} catch (final Throwable th) {
		}
		return false;
	}

	public static boolean deleteFile(final String fileName, final Context context) {
		return context.deleteFile(fileName);
	}

	public static Uri saveImage(final ContentResolver cr, final byte[] data) {

		final long now = System.currentTimeMillis();

		// In Android's DateFormat, kk is the 24-hour hour, so a save at 14:05:09 gets a name of
		// the form yyyy-MM-dd_14.05.09.jpg; the title and the display name are the same.
		final String timeText = DateFormat.format("yyyy-MM-dd_kk.mm.ss", now).toString();

		final String title = timeText + ".jpg";
		final String name = timeText + ".jpg";
		return FileStorage.insertImage(cr, title, now, FileStorage.SAVE_DIR, name, data);
	}

	/**
	 * Returns the new MediaStore row URI. It returns null if writing the file throws, the provider
	 * rejects the insert, or writing through the row fails.
	 */
	private static Uri insertImage(final ContentResolver cr, final String title, final long dateTaken, final String directory, final String name, final byte[] data) {
		Uri uri = null;
		FileOutputStream os = null;

		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				final File destDir = new File(directory);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				final File saveFile = new File(directory, name);
				// createNewFile returns false when the name already exists, e.g. for a second save
				// within the same second. Then nothing is written, but the row below is still
				// inserted and points at the existing file.
				if (saveFile.createNewFile()) {
					os = new FileOutputStream(saveFile);
					os.write(data);
				}
			}
		} catch (final Throwable th) {
			return null;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (final Throwable th) {

			}
			os = null;
		}

		final ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The DATA path is supplied only before Android 10, which matches where the file was
		// written above.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.DATA, new File(directory, name).getPath());
		}

		// Null if the provider rejects the insert. The provider refuses a DATA path since Android
		// 10 and keeps the file itself, so there the bytes are written through the new row.
		uri = cr.insert(FileStorage.IMAGE_URI, values);
		// If this write fails, the inserted row stays in place and only the return value becomes
		// null.
		if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				final OutputStream out = cr.openOutputStream(uri);
				out.write(data);
				out.close();
			} catch (final IOException e) {
				return null;
			}
		}

		return uri;
	}
}
