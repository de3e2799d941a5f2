package jp.norrato.jigtwi.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 画像関連のユーティリティ。
 */
public final class BitmapUtils {

	/**
	 * 画像を読み込む。
	 * @param imageBytes 画像データ
	 * @return Bitmap インスタンス。失敗した場合は null
	 */
	public static Bitmap decodeBytes(byte[] imageBytes) {
		// Throwable is caught so that an OutOfMemoryError during decoding also gives null. A null
		// imageBytes fails on imageBytes.length and returns null the same way.
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha.
			// inPurgeable lets the decoder reclaim pixel memory under pressure.
			opts.inPreferredConfig = Config.RGB_565;

			return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opts);
		} catch (Throwable exc) {
			DebugLog.logException(exc);
			return null;
		}
	}

	/**
	 * 画像ストリームを読み込む。
	 * @param stream 画像ストリーム
	 * @return Bitmap インスタンス。失敗した場合は null
	 */
	public static Bitmap decodeStream(InputStream stream) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = Config.RGB_565;

			return BitmapFactory.decodeStream(stream, null, opts);
		} catch (Throwable exc) {
			DebugLog.logException(exc);
			return null;
		}
	}

	/**
	 * 画像ストリームを読み込む。
	 * @param stream 画像ストリーム
	 * @param sample 画像の縮小率
	 * @return Bitmap インスタンス。失敗した場合は null
	 */
	public static Bitmap decodeSampledStream(InputStream stream, int sample) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = Config.RGB_565;
			// The decoder shrinks each side by this factor. For example, 4 turns 1600x1200 into
			// 400x300, which is 1/16 of the pixels. Values below 1 act as 1.
			opts.inSampleSize = sample;

			return BitmapFactory.decodeStream(stream, null, opts);
		} catch (Throwable exc) {
			DebugLog.logException(exc);
			return null;
		}
	}

	/**
	 * 画像ファイルを読み込む。
	 * @param file 画像ファイル
	 * @param sample 画像の縮小率
	 * @return Bitmap インスタンス。失敗した場合は null
	 */
	public static Bitmap decodeSampledFile(File file, int sample) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = Config.RGB_565;
			opts.inSampleSize = sample;

			return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		} catch (Throwable exc) {
			DebugLog.logException(exc);
			return null;
		}
	}

	/**
	 * 画像ストリームの大きさを取得する。
	 * @param stream 画像ストリーム
	 * @return 画像の大きさ。失敗した場合は null
	 */
	public static Rect readStreamBounds(InputStream stream) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = Config.RGB_565;
			// Only outWidth and outHeight are filled, and no pixels are allocated. The stream is
			// read in the process, so decoding the image needs a fresh stream.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, opts);

			// If the data can't be decoded, both sizes are -1, so the result is a Rect with
			// negative size rather than null.
			return new Rect(0, 0, opts.outWidth, opts.outHeight);
		} catch (Throwable exc) {
			DebugLog.logException(exc);
			return null;
		}
	}

	/**
	 * 画像ファイルの大きさを取得する。
	 * @param file 画像ファイル
	 * @return 画像の大きさ。失敗した場合は null
	 */
	public static Rect readFileBounds(File file) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = Config.RGB_565;
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

			return new Rect(0, 0, opts.outWidth, opts.outHeight);
		} catch (Throwable exc) {
			DebugLog.logException(exc);
			return null;
		}
	}

	/**
	 * サムネイルを読み込む。
	 * @param imageBytes 画像データ
	 * @return Bitmap インスタンス。失敗した場合は null
	 */
	public static Bitmap decodeThumbnail(byte[] imageBytes) {
		try {
			final int outWidth = 180;
			final int outHeight = 65;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = Config.RGB_565;
			// If the decoder returns null, getHeight throws below, and the outer catch turns that
			// into null.
			Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opts);

			// outWidth x outHeight を覆う大きさにリサイズ
			int destWidth = outWidth;
			int destHeight = outHeight;
			// Integer math. 400x300 gives 300*180/400 = 135, which is at least 65, so it scales to
			// 180x135. 600x100 gives 30, which is below 65, so it scales to 600*65/100 = 390x65.
			// Either way both sides end up at least 180x65, so the crop below stays inside the
			// bitmap.
			if (bmp.getHeight() * destWidth / bmp.getWidth() < destHeight) {
				destWidth = bmp.getWidth() * destHeight / bmp.getHeight();
			} else {
				destHeight = bmp.getHeight() * destWidth / bmp.getWidth();
			}

			Bitmap bmp2;
			try {
				// On failure the source is recycled here and the error is rethrown to the outer
				// catch, so no bitmap is left allocated.
				bmp2 = Bitmap.createScaledBitmap(bmp, destWidth, destHeight, true);
			} catch (Throwable exc) {
				if (bmp != null) {
					bmp.recycle();
				}
				throw exc;
			}
			// createScaledBitmap may return the same instance when the size is unchanged, and
			// recycling it then would destroy the result.
			if (bmp != bmp2) {
				bmp.recycle();
			}
			bmp = bmp2;

			// 中央 outWidth x outHeight で切り抜き
			int left = (bmp.getWidth() - outWidth) / 2;
			// Centre crop: 180x135 gives left 0, top 35, and 390x65 gives left 105, top 0.
			int top = (bmp.getHeight() - outHeight) / 2;
			try {
				bmp2 = Bitmap.createBitmap(bmp, left, top, outWidth, outHeight, null, true);
			} catch (Throwable exc) {
				if (bmp != null) {
					bmp.recycle();
				}
				throw exc;
			}
			if (bmp != bmp2) {
				bmp.recycle();
			}
			bmp = bmp2;
			return bmp;
		} catch (Throwable exc) {
			DebugLog.logException(exc);
			return null;
		}
	}

	/**
	 * スクリーンより大きい画像をスクリーンサイズに収まるよう縮小したBitmapを返す。
	 * @param context コンテキスト。画面サイズ取得のため
	 * @param imageBytes 画像データ
	 * @return Bitmap インスタンス。失敗した場合は null
	 */
	public static Bitmap decodeScaledToScreen(Context context, byte[] imageBytes) {
		if (imageBytes == null) {
			return null;
		}

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inPreferredConfig = Config.RGB_565;
			Bitmap orgImg = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

			int orgWidth = orgImg.getWidth();
			int orgHeight = orgImg.getHeight();

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			float screenWidth = metrics.widthPixels;
			float screenHeight = metrics.heightPixels;

			float xratio = screenWidth / orgWidth;
			float yratio = screenHeight / orgHeight;

			// オリジナル 画像サイズ が スクリーンサイズより小さい場合
			if (orgWidth < screenWidth && orgHeight < screenHeight) {
				// リサイズしない
				return orgImg;
			}

			Matrix matrix = new Matrix();

			// The smaller ratio is taken so that both sides fit. One side is at least the screen
			// size here, so this ratio is at most 1 and never enlarges. For example, 2000x1000 on
			// 1080x1920 gives min(0.54, 1.92) = 0.54, which is 1080x540.
			float secretScale = xratio > yratio ? yratio : xratio;
			matrix.postScale(secretScale, secretScale);

			// オリジナル 画像サイズ を スクリーンサイズに収まるようにリサイズ
			Bitmap resizedImg = Bitmap.createBitmap(orgImg, 0, 0, orgWidth, orgHeight, matrix, true);

			// createBitmap can return orgImg itself when the scale is exactly 1.
			if (resizedImg != orgImg) {
				orgImg.recycle();
			}

			return resizedImg;
		} catch (Throwable exc) {
			DebugLog.logException(exc);
			return null;
		}
	}

	/**
	 * スクリーンより小さい画像をスクリーンサイズまで拡大したBitmapを返す。
	 * @param context コンテキスト。画面サイズ取得のため
	 * @param imageBytes 画像データ
	 * @return Bitmap インスタンス。失敗した場合は null
	 */
	public static Bitmap decodeUpscaledToScreen(Context context, byte[] imageBytes) {
		if (imageBytes == null) {
			return null;
		}

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inPreferredConfig = Config.RGB_565;
			Bitmap bitmap = null;
			// bitmap starts as the decoded image, so it is returned at its own size unless both
			// sides are smaller than the screen.
			Bitmap orgImg = bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

			int orgWidth = orgImg.getWidth();
			int orgHeight = orgImg.getHeight();

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			float screenWidth = metrics.widthPixels;
			float screenHeight = metrics.heightPixels;

			float xratio = screenWidth / orgWidth;
			float yratio = screenHeight / orgHeight;

			// オリジナル 画像サイズ が スクリーンサイズより小さい場合
			if (orgWidth < screenWidth && orgHeight < screenHeight) {
				// 画像のデカい方をスクリーンサイズに合わせて拡大
				Matrix matrix = new Matrix();
				// Both ratios exceed 1 here, so the smaller one enlarges the image until one side
				// meets the screen. For example, 320x240 on 1080x1920 gives min(3.375, 8) = 3.375,
				// which is 1080x810.
				float secretScale = xratio > yratio ? yratio : xratio;
				matrix.postScale(secretScale, secretScale);
				bitmap = Bitmap.createBitmap(orgImg, 0, 0, orgWidth, orgHeight, matrix, true);
				if (bitmap != orgImg) {
					orgImg.recycle();
				}
			}

			return bitmap;
		} catch (Throwable exc) {
			DebugLog.logException(exc);
			return null;
		}
	}

	/**
	 * JPEG バイトデータに変換する。
	 * @param bmp Bitmap インスタンス
	 * @return JPEGバイトデータ。失敗した場合は null
	 */
	public static byte[] toJpegBytes(Bitmap bmp) {
		// JPEG quality on the 0 to 100 scale.
		final int quality = 95;
		ByteArrayOutputStream byteos = new ByteArrayOutputStream();
		try {
			// compress returns false when it can't encode, and that is reported as null like an
			// exception.
			if (!bmp.compress(CompressFormat.JPEG, quality, byteos)) {
				return null;
			}
			return byteos.toByteArray();
		} catch (Throwable exc) {
			DebugLog.logException(exc);
			return null;
		} finally {
			try {
				byteos.close();
			} catch (Exception exc) {
				// 無視
			}
		}
	}

	/**
	 * EXIF情報のOrientationを読み取る。
	 * @param imgFile 画像ファイル
	 * @return EXIF情報のOrientation。失敗した場合は 0
	 */
	public static int readExifOrientation(File imgFile) {
		// Before Gingerbread no EXIF is read. ORIENTATION_UNDEFINED is also the default for a
		// missing tag and the value on any read error.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return ExifInterface.ORIENTATION_UNDEFINED;
		}
		try {
			ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			return orientation;
		} catch (Exception exc) {
			DebugLog.logException(exc);
			return ExifInterface.ORIENTATION_UNDEFINED;
		}
	}

	/**
	 * EXIF情報から画像を回転させる。
	 * @param bitmap Bitmapインスタンス
	 * @param orientation EXIF情報のOrientation
	 * @return 回転後のBitmapインスタンス。回転しなかった場合は元のBitmapインスタンス。
	 */
	public static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
		// For an undefined or normal orientation no copy is made and the input is returned as is.
		if (orientation == ExifInterface.ORIENTATION_UNDEFINED || orientation == ExifInterface.ORIENTATION_NORMAL) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		float angle = 0;
		// The three rotations map to clockwise angles. Any other value leaves the angle at 0 and only
		// copies the bitmap.
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			angle = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			angle = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			angle = 270;
		}
		DebugLog.verbose(angle);
		matrix.postRotate(angle);
		Bitmap bitmap2 = null;
		bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The input is recycled whenever a new bitmap is made, so callers must use only the
		// returned instance afterwards.
		if (bitmap2 != bitmap) {
			bitmap.recycle();
		}
		bitmap = bitmap2;
		return bitmap;
	}
}
