/*
 * Shrinks an image file for upload when Twitter is the selected upload target and the file exceeds
 * 3 MB. compressImage reads the bounds first. Then, up to three times, it decodes with a sample
 * size from calcSampleSize, re-encodes as JPEG at quality 100 into a new cache file, and
 * re-measures, using each output as the next input. Files under the limit, other targets and any
 * failure return the original file.
 */
package jp.norrato.jigtwi.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.pref.MediaUploadTarget;

public final class ImageCompressor {

	/**
	 * The limit is 3 × 1024 × 1024 = 3,145,728 bytes, and only for the Twitter target; for other
	 * targets no size counts as over.
	 */
	private static boolean isOverUploadLimit(final long size) {
		return (AppPreferences.getUploadMedia() == MediaUploadTarget.TWITTER)
				&& (size > 1024 * 1024 * 3);
	}

	public static File compressImage(final Context context, final File imageFile) {

		Bitmap bmp = null;
		File outputFile = null;

		try {
			// 対象ファイルサイズ
			long sourceImageFileSize = imageFile.length();

			// 対象ファイルの絶対パス
			String inputFileName = imageFile.getAbsolutePath();
			// options 生成
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels, so bmp
			// stays null here.
			options.inJustDecodeBounds = true;
			bmp = BitmapFactory.decodeFile(inputFileName, options);

			boolean overUploadLimit = ImageCompressor
					.isOverUploadLimit(sourceImageFileSize);
			// The first target is 80% of each side, e.g. 4000×3000 gives 3200×2400, for which
			// calcSampleSize returns 2.
			if (overUploadLimit) {
				// リサイズ指定
				int sampleSize = ImageCompressor.calcSampleSize(options,
						options.outWidth * 8 / 10, options.outHeight * 8 / 10);
				final BitmapFactory.Options outputFileOptions = new BitmapFactory.Options();

				// サイズに収まらない時ループ
				int loopCount = 0;
				// At most three passes run. After the last pass, the newest cache file is returned
				// even if it is still over the limit.
				while (overUploadLimit && loopCount < 3) {
					++loopCount;
					// input ファイルパス
					outputFileOptions.inJustDecodeBounds = false;
					outputFileOptions.inSampleSize = sampleSize;
					bmp = BitmapFactory.decodeFile(inputFileName, outputFileOptions);
					// output ファイル名
					final String outputFileName = "img" + System.currentTimeMillis() + ".jpg";
					// ファイル生成
					outputFile = new File(context.getCacheDir(), outputFileName);
					// Each pass writes a new timestamped file in the cache directory, and the
					// files from earlier passes stay there.
					final FileOutputStream outputStream = new FileOutputStream(outputFile);
					try {
						// ファイルへ保存
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						outputStream.flush();
					} finally {
						outputStream.close();
					}

					sourceImageFileSize = outputFile.length();
					inputFileName = outputFile.getAbsolutePath();
					overUploadLimit = ImageCompressor.isOverUploadLimit(sourceImageFileSize);

					// Targets are 80% of the bitmap just decoded, whose size the options also
					// hold, so the sample size is typically 2. E.g. 2000×1500 against 1600×1200
					// gives 2, which halves each side of the next decode from the file just
					// written.
					sampleSize = ImageCompressor.calcSampleSize(outputFileOptions,
							bmp.getWidth() * 8 / 10, bmp.getHeight() * 8 / 10);

					if (bmp != null) {
						bmp.recycle();
					}
					bmp = null;
				}
			} else {
				outputFile = imageFile;
			}
		} catch (final Throwable th) {
			DebugLog.logException(th);
			// On any failure the caller gets the unmodified source file.
			outputFile = imageFile;
		} finally {
			if (bmp != null) {
				bmp.recycle();
			}
		}
		return outputFile;
	}

	/**
	 * Picks the sample size from the shorter side: the rounded ratio of that side to its target,
	 * plus one when it does not divide evenly, or 1 if the image already fits. E.g. height 3000
	 * against target 2400: round(1.25) = 1, with a remainder of 600, gives 2.
	 */
	private static int calcSampleSize(final BitmapFactory.Options options,
			final int reqWidth, final int reqHeight) {
		// 画像サイズ取得
		final int height = options.outHeight;
		final int width = options.outWidth;
		int sampleSize = 1;
		int ratio = 1;

		if (height > reqHeight || width > reqWidth) {
			// 横長の時
			if (width > height) {
				// 元画像の高さが指定サイズより高ければ比率計算
				ratio = Math.round((float) height / reqHeight);
				// 1辺からあまるピクセル数が出た時に１比率プラス
				if ((height % reqHeight) > 0) {
					++ratio;
				}
			} else {
				// 元画像の幅が指定サイズより高ければ比率計算
				ratio = Math.round((float) width / reqWidth);
				// 1辺からあまるピクセル数が出た時に１比率プラス
				if ((width % reqWidth) > 0) {
					++ratio;
				}
			}
			sampleSize = ratio;
		}
		return sampleSize;
	}
}
