/*
 * Downloads the account's current profile background on a worker thread and scales it into the
 * dialog's preview. onPreExecute shows a progress dialog stored in the dialog's shared field.
 * doInBackground waits for the preview view to be laid out and keeps the fetched bytes in
 * dialog.imageBytes, so a later save can upload them. It then decodes a sampled copy and scales it
 * into dialog.backgroundBitmap. onPostExecute redraws the preview and enables Save on success, or
 * shows an error dialog, and always dismisses the progress dialog.
 */
package jp.norrato.jigtwi.android.profile;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.util.AppInfo;
import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.StreamUtils;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

final class ImageLoadTask extends AsyncTask
{
	final BgImageEditDialog dialog;
	
	/**
	 * コンストラクタ。
	 *
	 */
	ImageLoadTask(
			final BgImageEditDialog dialog)
	{
		super();
		
		this.dialog = dialog;
	}
	
	@Override
	public final Object doInBackground(Object[] args)
	{
		return downloadImage();
	}
	
	@Override
	public final void onPostExecute(Object result)
	{
		// downloadImage returns only true or false, so this unboxing never sees null.
		final Boolean succeed = (Boolean)result;
		
		DebugLog.verboseMark();

		if (succeed) {
			// 背景を描画する
			dialog.redrawPreview();
			
			// 保存ボタンを有効に
			((Button)dialog.findViewById(R.id.dialog_bg_image_edit_save_button))
				.setEnabled(true);
		}
		else {
			DialogFactory.newErrorDialog(
					dialog.context,
					dialog.getResourceString(R.string.dialog_bg_image_get_failed),
					null)
				.show();
		}
		dialog.progressDialog.dismiss();
	}
	
	@Override
	public final void onPreExecute()
	{
		DebugLog.verboseMark();
		
		dialog.progressDialog = new ProgressDialog2(
				dialog.context,
				R.string.dialog_bg_image_edit_progress);
		dialog.progressDialog.show();
	}
	
	/**
	 * 画像をダウンロード・展開する。
	 * @return 成功した場合true。 失敗した場合false。
	 */
	private Boolean downloadImage()
	{
		final String url = dialog.user.getProfileBackgroundImageURL();
		DebugLog.verbose(url);
		
		try {
			// プレビュー画像コントロールの準備を待つ
			while (dialog.imageView == null || dialog.imageView.getHeight() == 0) {
				Thread.sleep(100);
			}
			
			// プレビュー画像コントロールのサイズを取得
			final int htmlViewWidth = dialog.imageView.getWidth();
			final int htmlViewHeight = dialog.imageView.getHeight();
			DebugLog.verbose("画像ビューサイズ", htmlViewWidth, htmlViewHeight);
			
			// ダウンロード処理(ステップ1)。
			// 背景画像の実サイズを確認できるようにする。
			final URL imageUrl = new URL(url);
			final URLConnection conn = imageUrl.openConnection();
			// Five-second read and connect timeouts; a timeout surfaces as an exception, and the
			// task reports failure.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.setDefaultUseCaches(true);
			final InputStream htmlStream = conn.getInputStream();
			try {
				// The whole response is kept in memory, so it can be parsed twice here and reused
				// for the upload.
				dialog.imageBytes = StreamUtils.readAll(htmlStream);
			} finally {
				htmlStream.close();
			}
			final ByteArrayInputStream htmlInputStream =
				new ByteArrayInputStream(dialog.imageBytes);
			
			// 縮小率の計算のためオリジナル画像サイズを取得
			final Rect nativeSize = BitmapUtils.readStreamBounds(htmlInputStream);
			final int nativeWidth = nativeSize.width();
			final int nativeHeight = nativeSize.height();
			
			DebugLog.verbose("オリジナル", nativeWidth, nativeHeight);

			// 縮小率算出、および縮小読み込み処理(ステップ2)。
			int sampleSize = 1;
			final int screenSize = htmlViewWidth * htmlViewHeight;
			final int loadSize = nativeHeight * nativeWidth;
			// 読み込み画像サイズがビュー画像サイズより大きい場合のみ縮小する。
			if (loadSize > screenSize) {
				// Sampling applies only when the pixel count exceeds the view's. The truncated
				// square root of the area ratio, plus one, gives the step. For example, a
				// 2000x1500 image in a 600x400 view: 3,000,000 / 240,000 = 12.5, sqrt is about
				// 3.54, plus 1 truncates to 4.
				sampleSize = (int)(Math.sqrt((double)loadSize / (double)screenSize) + 1);
			}
			// Rewinds the in-memory stream to its start after the bounds read, for the real
			// decode.
			htmlInputStream.reset();
			Bitmap bitmap =
				BitmapUtils.decodeSampledStream(htmlInputStream, sampleSize);
			
			// 端末の画面の小さい方のサイズを基準にする。(正方形なら画面サイズ)
			final Rect displayRect = AppInfo.getDisplayRect(dialog.context);
			int maxLength = displayRect.width();
			if (maxLength >= displayRect.height()) {
				maxLength = displayRect.height();
			}
			float resizeRatioByWidth = (float)htmlViewWidth / bitmap.getWidth();
			DebugLog.verbose("resizeRatioByWidth = " + resizeRatioByWidth);
			// Same fit as the dialog's file path: the smaller of the two fits, with the width fit
			// reduced for images narrower than the display's shorter side.
			if (nativeWidth < maxLength) {
				resizeRatioByWidth *= (float)nativeWidth / (float)maxLength;
				DebugLog.verbose("resizeRatioByWidth = " + resizeRatioByWidth);
			}
			float resizeRatioByHeight = (float)htmlViewHeight / bitmap.getHeight();
			DebugLog.verbose("resizeRatioByHeight = " + resizeRatioByHeight);
			final float resizeRatio = Math.min(resizeRatioByWidth, resizeRatioByHeight);
			DebugLog.verbose("resizeRatio = " + resizeRatio);
			
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(
				bitmap,
				(int)(bitmap.getWidth() * resizeRatio),
				(int)(bitmap.getHeight() * resizeRatio),
				true);
			if (resizedBitmap != bitmap) {
				bitmap.recycle();
			}
			
			// 読み込みデータをセットしつつグローバル変数[dialog.backgroundBitmap]に保存
			dialog.backgroundBitmap = resizedBitmap;
			// A null scaled bitmap becomes a failure through the catch below.
			if (dialog.backgroundBitmap == null) {
				throw new Exception();
			}
			DebugLog.verbose(dialog.backgroundBitmap.getWidth(), dialog.backgroundBitmap.getHeight());
		}
		catch (Exception e) {
			DebugLog.logException(e);
			return false;
		}
	
		return true;
	}
}
