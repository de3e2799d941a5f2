/*
 * Lets the user edit a profile background. The dialog starts from the account's tile flag and
 * background color, and gets an image in one of two ways: ImageLoadTask loads the account's
 * current background, or a camera or gallery URI arrives at onUriReceived. It then redraws a
 * preview that fills the chosen color and draws the image once or tiled. The image and settings
 * live in package-private fields that ImageLoadTask and ImageSaveTask read and write directly.
 * Save stays disabled until a scaled background bitmap exists; ImageSaveTask then uploads it and
 * reports the color hex to the ColorSelectedListener.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.UriCallback;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.AppInfo;
import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.BaseDialog;
import jp.norrato.jigtwi.android.view.ColorChangeListener;
import jp.norrato.jigtwi.android.view.ColorPickerDialog;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

public final class BgImageEditDialog extends BaseDialog
	implements UriCallback
{
	/**
	 * Image scaled to fit the preview view. redrawPreview draws it, onUriReceived or ImageLoadTask
	 * replaces it, and dismiss recycles it.
	 */
	Bitmap backgroundBitmap;
	
	/**
	 * Raw bytes of the downloaded current background. ImageSaveTask uploads these only when
	 * imageFile is null, and onUriReceived clears them when a local file is chosen.
	 */
	byte[] imageBytes;
	
	/**
	 * Local image set by onUriReceived; when saving, it takes precedence over imageBytes.
	 */
	File imageFile;
	
	/**
	 * Composite shown in imageView; each redrawPreview recycles the previous one after building
	 * its replacement.
	 */
	private Bitmap previewBitmap;
	
	TabViewHost launcher;
	
	Account user;
	
	/**
	 * Receives the six-digit hex color after a successful save.
	 */
	ColorSelectedListener listener;
	
	/**
	 * Created and shown by whichever task is starting; both tasks dismiss it in onPostExecute.
	 */
	ProgressDialog2 progressDialog;
	
	SubMenuDialog actionDialog;
	
	/**
	 * Whether the preview and the upload repeat the image. It is seeded from the account and
	 * changed by the checkbox or its row.
	 */
	boolean tiled;
	
	/**
	 * ARGB background color used for the preview fill and for getColorHex.
	 */
	int color;
	
	ImageView imageView;
	
	/**
	 * コンストラクタ。
	 *
	 * @param context コンテキスト
	 */
	public BgImageEditDialog(
			final Context context,
			final TabViewHost launcher,
			final Account user,
			final ColorSelectedListener listener)
	{
		super(context, R.style.theme_dialog_fall_scroll);
		
		this.launcher = launcher;
		this.user = user;
		this.listener = listener;
		this.tiled = user.isProfileBackgroundTiled();
		
		String backgroundColor = user.getProfileBackgroundColor();
		// An absent or empty color falls back to white, and a bare hex value such as "C0DEED" gets
		// a leading '#' so Color.parseColor can read it.
		if (backgroundColor == null || backgroundColor.length() == 0) {
			backgroundColor = "#FFFFFF";
		}
		else if (!backgroundColor.startsWith("#")) {
			backgroundColor = "#" + backgroundColor;
		}
		
		this.color = Color.parseColor(backgroundColor);
		
		// 画面をセット
		setContentView(R.layout.dialog_bg_image_edit);
		
		initLayout();
		
		// 画像選択ボタン押下時の処理をセット
		final View selectImageButton = findViewById(
			R.id.dialog_bg_image_edit_select_image);
		// Builds a two-entry source menu anchored to this button; the tapped entry's payload is
		// matched by identity to choose which launcher call receives this dialog.
		selectImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(
					final View v)
			{
				DebugLog.verboseMark();
				
				// 画像の取得元を選択するためのメニューを表示する。
				
				// メニュー項目を生成
				final List<SubMenuItem> items = new ArrayList<SubMenuItem>();
				items.add(new SubMenuItem(
					ProfileIconOption.CAMERA,
					getString(R.string.dialog_profile_edit_camera),
					R.drawable.sub_camera_ic));
				items.add(new SubMenuItem(
					ProfileIconOption.GALLERY,
					getString(R.string.dialog_profile_edit_gallery),
					R.drawable.sub_folder_ic));
				
				// ドロップダウンメニューを表示する。
				actionDialog = new SubMenuDialog(
					BgImageEditDialog.this.context,
					"画像選択",
					items,
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(
								final AdapterView parent,
								final View view,
								final int position,
								final long id)
						{
							DebugLog.verbose(position, id);
							
							final SubMenuPayload payload = items.get(position).getPayload();
							if (payload == ProfileIconOption.CAMERA) {
								launcher.insertItem(BgImageEditDialog.this, 102);
							}
							else if (payload == ProfileIconOption.GALLERY) {
								launcher.removeItemAt(BgImageEditDialog.this, 105);
							}
							
							// The menu closes whichever entry was tapped.
							actionDialog.dismiss();
						}
					},
					selectImageButton,
					false
					);
				actionDialog.show();
			}
		});
		
		// [タイル表示する]チェックボックスを取得
		final CheckBox tileCheckBox = (CheckBox)findViewById(
			R.id.dialog_bg_image_edit_tile_check);
		tileCheckBox.setChecked(tiled);
		// Each checkbox change updates the tile flag and redraws the preview at once.
		tileCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					final CompoundButton buttonView,
					final boolean isChecked)
			{
				DebugLog.verboseMark();
				
				tiled = isChecked;
				redrawPreview();
			}
		});
		
		// [タイル表示する]欄をクリックしても同じ処理を呼び出す
		findViewById(R.id.dialog_bg_image_edit_tile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(
					final View v)
			{
				DebugLog.verboseMark();
				
				// setChecked also fires the checkbox listener above, so the flag and preview end
				// up in the same state either way.
				tileCheckBox.setChecked(!tileCheckBox.isChecked());
				tiled = tileCheckBox.isChecked();
				redrawPreview();
			}
		});
		
		// [色を変更する]欄をクリックするとカラーパレットを呼び出す
		findViewById(R.id.dialog_bg_image_edit_color).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(
					final View v)
			{
				// The picker opens on the current color; each change updates the swatch and the
				// preview immediately, not only on save.
				new ColorPickerDialog(BgImageEditDialog.this.context, new ColorChangeListener() {
					@Override
					public void onColorChanged(final int color) {
						DebugLog.verbose(color);
						
						BgImageEditDialog.this.color = color;
						
						updateColorSample();
						
						redrawPreview();
					}
				}, color).show();
			}
		});
		
		// 現在の色でサンプルの色を更新する。
		updateColorSample();
		
		// プレビュー画像のコントロールを取得しておく
		imageView = (ImageView)findViewById(R.id.dialog_bg_image_edit_image);
		
		// 保存ボタン押下時の処理をセット
		final Button saveButton = (Button)findViewById(R.id.dialog_bg_image_edit_save_button);
		// Save starts disabled and is enabled only after onUriReceived or ImageLoadTask has
		// produced a background bitmap.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(
					final View v)
			{
				// The upload runs in ImageSaveTask; the dialog stays open until that task reports
				// success.
				new ImageSaveTask(BgImageEditDialog.this).execute(new Void[0]);
			}
		});
		
		initViews();
	}
	
	/**
	 * 同じパッケージのタスクから文字列リソースを取得するために使う。
	 */
	final String getResourceString(final int resId)
	{
		// Exposes getString to ImageLoadTask and ImageSaveTask for their error messages.
		return getString(resId);
	}
	
	/**
	 * 背景画像を読み込む。
	 */
	public final void loadBackgroundImage()
	{
		// Starts loading the account's current background; on success the task redraws the preview
		// and enables Save.
		new ImageLoadTask(this).execute(new Void[0]);
	}
	
	/* (非 Javadoc)
	 * @see jp.norrato.jigtwi.android.UriCallback#onUriReceived(android.net.Uri)
	 */
	@Override
	public final void onUriReceived(
			Uri uri)
	{
		DebugLog.verbose(uri);
		
		// A null URI, an unresolved file or a zero-length file leaves the dialog unchanged.
		if (uri == null) {
			return;
		}
		
		File imageFile = AppInfo.getFileFromUri(context, uri);
		DebugLog.verbose(imageFile);
		
		if (imageFile == null || imageFile.length() == 0) {
			return;
		}
		
		DebugLog.verbose("file.length() = " + imageFile.length());
		
		try {
			// ファイル情報を取得
			int orientation = BitmapUtils.readExifOrientation(imageFile);
			Rect bounds = BitmapUtils.readFileBounds(imageFile);
			int underWidth = bounds.width();
			int underHeight = bounds.height();
			
			int nativeWidth = underWidth;
			int nativeHeight = underHeight;
			
			// An EXIF rotation of 90 or 270 degrees swaps the stored width and height, so all
			// later sizing uses the upright dimensions.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				nativeWidth = underHeight;
				nativeHeight = underWidth;
			}
			
			DebugLog.verbose(nativeWidth, nativeHeight);
			
			// ファイル情報から縮小率を算出
			int sampleSize = Math.max(
				nativeWidth / imageView.getWidth(),
				nativeHeight / imageView.getHeight());
			if (sampleSize == 0) {
				sampleSize = 1;
			}
			
			DebugLog.verbose("sampleSize = " + sampleSize);
			
			// 縮小しつつファイルからビットマップを生成
			Bitmap imageBitmap =
				BitmapUtils.decodeSampledFile(imageFile, sampleSize);
			
			// ビットマップをファイルの示す向きへ回転させる。
			imageBitmap = BitmapUtils.applyOrientation(imageBitmap, orientation);
			
			// プレビュー
			// 背景画像をビューに合わせてリサイズしたものを保持する。
			// プレビュー時にこれが背景画像となる。
			final Rect displayRect = AppInfo.getDisplayRect(context);
			// maxLength becomes the shorter side of the display.
			int maxLength = displayRect.width();
			if (maxLength >= displayRect.height()) {
				maxLength = displayRect.height();
			}
			final int viewWidth = imageView.getWidth();
			final int viewHeight = imageView.getHeight();
			float resizeRatioByWidth = (float)viewWidth / imageBitmap.getWidth();
			DebugLog.verbose("resizeRatioByWidth = " + resizeRatioByWidth);
			// An image narrower than the display's shorter side has its width fit shrunk by
			// nativeWidth/maxLength, so small images preview at their relative size. For example,
			// view 600, bitmap and native width 300, shorter side 1000: 600/300 = 2.0, times 0.3 =
			// 0.6. The smaller of the width and height fits is then used.
			if (nativeWidth < maxLength) {
				resizeRatioByWidth *= (float)nativeWidth / (float)maxLength;
				DebugLog.verbose("resizeRatioByWidth = " + resizeRatioByWidth);
			}
			float resizeRatioByHeight = (float)viewHeight / imageBitmap.getHeight();
			DebugLog.verbose("resizeRatioByHeight = " + resizeRatioByHeight);
			float resizeRatio = Math.min(resizeRatioByWidth, resizeRatioByHeight);
			
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(
				imageBitmap,
				(int)(imageBitmap.getWidth() * resizeRatio),
				(int)(imageBitmap.getHeight() * resizeRatio),
				true);
			// createScaledBitmap may return the same instance when the size is unchanged, so the
			// source is recycled only when a new bitmap came back.
			if (resizedBitmap != imageBitmap) {
				imageBitmap.recycle();
			}
			
			if (resizedBitmap != null) {
				if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
					backgroundBitmap.recycle();
				}
				
				backgroundBitmap = resizedBitmap;
				
				// Choosing a file drops any downloaded bytes, so ImageSaveTask uploads the file
				// instead.
				imageBytes = null;
				this.imageFile = imageFile;
				
				// プレビューの表示を更新
				redrawPreview();
				
				// 保存ボタンを有効に
				findViewById(R.id.dialog_bg_image_edit_save_button)
					.setEnabled(true);
			}
		}
		catch (Exception e) {
			// A decoding or sizing failure is only logged; the previous image and the Save state
			// remain.
			DebugLog.logException(e);
		}
	}
	
	/**
	 * プレビューの[色を変更する]の欄の色を更新する。
	 */
	final void updateColorSample()
	{
		// 選択された色をサンプルに反映する
		findViewById(R.id.dialog_bg_image_edit_color_sample)
			.setBackgroundColor(color);
	}
	
	/**
	 * 背景画像プレビューを再描画する。
	 */
	final void redrawPreview()
	{
		DebugLog.verbose(color, tiled);
		
		// The preview is rebuilt at the view's current size in RGB_565, so it has no alpha; the
		// color fill shows wherever the image does not cover.
		final int previewWidth = imageView.getWidth();
		final int previewHeight = imageView.getHeight();
		Bitmap previewBitmap = null;
		try {
			// プレビュー用ビットマップを生成
			final Bitmap bitmap = Bitmap.createBitmap(
				previewWidth,
				previewHeight,
				Bitmap.Config.RGB_565);
			
			// 選択された背景色を引く
			bitmap.eraseColor(color);
			
			// キャンバスを生成
			final Canvas canvas = new Canvas(bitmap);
			
			// Tiling repeats the bitmap across the whole canvas from the origin; otherwise the
			// image is drawn once at the top-left.
			if (tiled) {
				// タイル表示する場合
				
				// シェーダを生成
				final Shader shader = new BitmapShader(
					backgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				
				// ペイントにシェーダをセット
				final Paint paint = new Paint();
				paint.setShader(shader);
				
				// キャンバス全体を描画
				canvas.drawPaint(paint);
			}
			else {
				// ビットマップをそのまま描画
				canvas.drawBitmap(backgroundBitmap, 0, 0, null);
			}
			
			previewBitmap = bitmap;
		}
		catch (final Throwable t) {
			DebugLog.logException(t);
		}
		
		// The old composite is recycled only after the new one is built, just before the view is
		// switched to the replacement.
		if (this.previewBitmap != null && !this.previewBitmap.isRecycled()) {
			this.previewBitmap.recycle();
		}

		this.previewBitmap = previewBitmap;
		this.imageView.setImageBitmap(this.previewBitmap);
	}
	
	@Override
	public final void dismiss()
	{
		// Both bitmaps are recycled after the dialog closes and set to null, so a later dismiss
		// skips them.
		super.dismiss();
		
		// 背景ビットマップを解放
		if (this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
			this.backgroundBitmap.recycle();
			this.backgroundBitmap = null;
		}
		
		// プレビュービットマップを解放
		if (this.previewBitmap != null && !this.previewBitmap.isRecycled()) {
			this.previewBitmap.recycle();
			this.previewBitmap = null;
		}
	}
	
	/**
	 * 色指定の文字列表現を取得する。
	 * (#記号なし)
	 */
	public final String getColorHex()
	{
		// toHexString gives the ARGB value without leading zeros. Padding to six digits and
		// keeping the last six drops the alpha byte. For example, opaque white 0xFFFFFFFF gives
		// "ffffffff", trimmed to "ffffff", and 0x00000ABC pads to "000abc".
		String result = Integer.toHexString(color);
		
		for (int i = result.length(); i < 6; i++) {
			result = "0" + result;
		}
		if (result.length() > 6) {
			result = result.substring(result.length() - 6);
		}
		
		return result;
	}

	/**
	 * 保存する情報を保存する。
	 */
	protected final void savePreferences()
	{
		DebugLog.verboseMark();
		
		// Color and tile flag persist in a private preferences file; restorePreferences reads the
		// same keys and defaults to white and untiled.
		final SharedPreferences.Editor preferences =
			context.getSharedPreferences("bg_image_edit_dialog", Context.MODE_PRIVATE).edit();
		preferences.putInt("color", this.color);
		preferences.putBoolean("is_tiled", this.tiled);
		preferences.commit();
	}
	
	/**
	 * 保存された情報を復元する。
	 */
	protected final void restorePreferences()
	{
		DebugLog.verboseMark();
		
		final SharedPreferences preferences =
			context.getSharedPreferences("bg_image_edit_dialog", Context.MODE_PRIVATE);
		
		// 色指定部分
		this.color = preferences.getInt("color", Color.WHITE);
		this.tiled = preferences.getBoolean("is_tiled", false);
		
		// 画面上の情報を復元
		
		// 色指定
		final CheckBox tileCheckBox = (CheckBox)findViewById(
			R.id.dialog_bg_image_edit_tile_check);
		// Only the checkbox and the swatch are refreshed; the preview is not redrawn here.
		tileCheckBox.setChecked(this.tiled);
		
		updateColorSample();
	}
}
