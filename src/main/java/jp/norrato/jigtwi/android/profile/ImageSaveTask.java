/*
 * Uploads the chosen background through the account's twitter4j client on a worker thread. A
 * picked file is sent unchanged when EXIF marks it upright and it is at most 800 KB. Otherwise it
 * is re-decoded with sampling, rotated upright and recompressed as JPEG. Without a file, the bytes
 * downloaded by ImageLoadTask are sent again. The dialog's tile flag goes with the upload. On
 * success the dialog closes and its hex color goes to the listener; on failure an error dialog
 * appears and the editor stays open.
 */
package jp.norrato.jigtwi.android.profile;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.util.AppInfo;
import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.StreamUtils;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

import twitter4j.Twitter;

final class ImageSaveTask extends AsyncTask
{
	final BgImageEditDialog dialog;
	
	ImageSaveTask(
			final BgImageEditDialog dialog)
	{
		super();
		
		this.dialog = dialog;
	}
	
	@Override
	public final Object doInBackground(
			final Object[] arg0)
	{
		return uploadImage();
	}
	
	@Override
	public final void onPostExecute(
			final Object result)
	{
		final Boolean succeed = (Boolean)result;
		
		// 待機ダイアログを閉じる
		dialog.progressDialog.dismiss();

		if (succeed) {
			DebugLog.verbose("成功");
			
			// 呼び出し子にコールバック処理を依頼する
			dialog.dismiss();
			// The color is read after dismiss; dismiss only frees bitmaps, so the color field is
			// intact.
			final String selectedColor = dialog.getColorHex();
			dialog.listener.onColorSelected(selectedColor);
		}
		else {
			DebugLog.verbose("失敗");
			
			// ダイアログ表示
			DialogFactory.newErrorDialog(
					dialog.context,
					dialog.getResourceString(R.string.dialog_bg_image_save_failed),
					null)
				.show();
		}
	}
	
	@Override
	public final void onPreExecute()
	{
		dialog.progressDialog = new ProgressDialog2(
				dialog.context,
				R.string.dialog_bg_image_save_progress);
		dialog.progressDialog.show();
	}
	
	/**
	 * アップロード処理を実行する。
	 *
	 * @return 成功した場合true。 失敗した場合false。
	 */
	private Boolean uploadImage()
	{
		try {
			Twitter twitter = dialog.user.getTwitter();
			ByteArrayInputStream inputStream = null;
			
			if (dialog.imageFile != null) {
				// ファイルイメージ・サイズとも問題ないならそのまま、
				// だめな場合は縮小する。
				DebugLog.verboseMark();

				// ファイル情報を取得
				int orientation = BitmapUtils.readExifOrientation(dialog.imageFile);
				// 800 * 1024 = 819,200 bytes; a larger or rotated file takes the re-encode path.
				if ((orientation == ExifInterface.ORIENTATION_NORMAL
						|| orientation == ExifInterface.ORIENTATION_UNDEFINED)
					&& dialog.imageFile.length() <= 800 * 1024)
				{
					final FileInputStream fileInputStream =
						new FileInputStream(dialog.imageFile);
					byte[] bytes;
					try {
						bytes = StreamUtils.readAll(fileInputStream);
					} finally {
						fileInputStream.close();
					}
					inputStream = new ByteArrayInputStream(bytes);
				}
				else {
					Rect bounds = BitmapUtils.readFileBounds(dialog.imageFile);
					int underWidth = bounds.width();
					int underHeight = bounds.height();
					
					int nativeWidth = underWidth;
					int nativeHeight = underHeight;
					
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90
							|| orientation == ExifInterface.ORIENTATION_ROTATE_270)
					{
						nativeWidth = underHeight;
						nativeHeight = underWidth;
					}
					
					DebugLog.verbose(nativeWidth, nativeHeight);
					
					int nativeMax = Math.max(nativeWidth, nativeHeight);
					final Rect displayRect = AppInfo.getDisplayRect(dialog.context);
					int maxLength = displayRect.width();
					if (maxLength >= displayRect.height()) {
						maxLength = displayRect.height();
					}
					
					// The sample step is the longer upright side over the display's shorter side;
					// for example, 4000 / 1080 = 3.
					int sampleSize = nativeMax / maxLength;
					DebugLog.verbose("sampleSize = " + sampleSize);
					
					// 縮小しつつファイルからビットマップを生成
					Bitmap bitmap = BitmapUtils.decodeSampledFile(dialog.imageFile, sampleSize);
					
					// ビットマップをファイルの示す向きへ回転させる。
					bitmap = BitmapUtils.applyOrientation(bitmap, orientation);
					
					final ByteArrayOutputStream outputStream =
						new ByteArrayOutputStream();
					// JPEG quality 85. If compression fails, inputStream stays null and the task
					// reports failure.
					final boolean compressed = bitmap.compress(
						Bitmap.CompressFormat.JPEG,
						85,
						outputStream);
					DebugLog.verbose("compressed = " + compressed);
					if (compressed) {
						final byte[] buffer = outputStream.toByteArray();
						inputStream = new ByteArrayInputStream(buffer);
					}
				}
				DebugLog.verboseMark();
			}
			else if (dialog.imageBytes != null) {
				inputStream = new ByteArrayInputStream(dialog.imageBytes);
			}
			
			// Null here means neither source exists or compression failed.
			if (inputStream == null) {
				return false;
			}
			// Only the image and tile flag are sent here; the color is returned to the listener
			// afterwards.
			twitter.updateProfileBackgroundImage(inputStream, dialog.tiled);
			
			DebugLog.verbose(dialog.getColorHex());
			return true;
		}
		catch (Exception e) {
			DebugLog.logException(e);
			return false;
		}
	}
}
