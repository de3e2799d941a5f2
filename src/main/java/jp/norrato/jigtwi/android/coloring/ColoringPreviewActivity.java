/*
 * Shows a confirmation screen with yes and no buttons for one theme, named by the "coloring"
 * extra. The preview comes from BitmapCache when it is already there. Otherwise a loading view is
 * shown while BitmapDownloadTask fetches the image, reporting to a PreviewImageCallback that is
 * given the loading view and the theme label. The result code -2 means leaving without a choice,
 * which is the value ColoringSelectActivity.onActivityResult ignores.
 */
package jp.norrato.jigtwi.android.coloring;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;

public class ColoringPreviewActivity extends Activity {

	ColoringTheme selectedTheme;
	TextView askingText;
	ImageView previewImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The hardware acceleration flag exists only from Honeycomb on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView(R.layout.dialog_coloring_preview);
		// Leaving with BACK returns -2, as the no button does, so no theme is chosen.
		setResult(-2);
	}

	@Override
    protected void onStart() {
        super.onStart();
		ActivityLifecycleHook.onActivityStart(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
		ActivityLifecycleHook.onActivityStop(this);
    }

    @Override
	public void onResume() {
		super.onResume();

		// The extra holds an enum constant name such as RED; an unknown name makes valueOf throw.
		String selectedThemeName = getIntent().getExtras().getString("coloring");
		selectedTheme = ColoringTheme.valueOf(selectedThemeName);

		Button yesButton = (Button) findViewById(R.id.dialog_coloring_preview_yes);
		yesButton.setOnClickListener(new AcceptThemeClickListener(this));

		Button noButton = (Button) findViewById(R.id.dialog_coloring_preview_no);
		noButton.setOnClickListener(new DeclineThemeClickListener(this));

		// onResume runs on every return to the screen, so a preview that is still missing starts a
		// new download each time.
		Bitmap savedBitmap = BitmapCache.getBitmap(selectedTheme.name());
		previewImage = (ImageView) findViewById(R.id.dialog_coloring_preview_img);
		askingText = (TextView) findViewById(R.id.preference_color_asking);
		String colorName = getString(selectedTheme.getLabelResId());
		// The cache key is the enum name unchanged, which matches the key BitmapDownloadTask
		// stores.
		if (savedBitmap != null) {
			askingText.setText(getString(R.string.preference_color_asking, colorName));
			askingText.setVisibility(View.VISIBLE);
			previewImage.setImageBitmap(savedBitmap);
			previewImage.setVisibility(View.VISIBLE);
		} else {
			LinearLayout loading = (LinearLayout) findViewById(R.id.loading_preview_img);
			loading.setVisibility(View.VISIBLE);
			BitmapDownloadTask.startDownload(new PreviewImageCallback(this, loading, colorName),
					selectedTheme.name());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
