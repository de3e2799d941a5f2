/*
 * Lets the user pick a color theme for the current account. onResume shows the saved theme, fills
 * a grid with every ColoringTheme, and starts ColoringZipLoader with a ThemeArchiveLoadCallback to
 * fetch the thumbnail archive; item taps go to a ThemeItemListener. onActivityResult saves the
 * chosen theme and closes the screen. onDestroy recycles the preview bitmaps held in BitmapCache.
 */
package jp.norrato.jigtwi.android.coloring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;

public class ColoringSelectActivity extends Activity {

	ColoringTheme selectedTheme;
	ColoringAdapter gridAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView(R.layout.coloring_select);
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

		Button back = (Button) findViewById(R.id.preference_coloring_back_button);
		back.setOnClickListener(new BackClickListener(this));

		// Settings are kept per account, in a preferences file named by the account id, e.g. id 42
		// reads file 42.
		long currentId = Account.getCurrentAccountId(this);
		String prefsName = Long.toString(currentId);
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// BLUE is the default when nothing is stored yet.
		String colorScheme = prefs.getString("preference_coloring_key", ColoringTheme.BLUE.name());
		int value = ColoringTheme.valueOf(colorScheme).getLabelResId();
		String colorName = getString(value);

		TextView colorText = (TextView) findViewById(R.id.preference_color);
		colorText.setText(getString(R.string.preference_color, colorName));

		GridView grid = (GridView) findViewById(R.id.coloring_select_grid);
		// A fresh adapter is built on each resume; its cells show the error icon while
		// ColoringCache is not yet loaded.
		gridAdapter = new ColoringAdapter(this, ColoringTheme.values());
		grid.setAdapter(gridAdapter);

		LinearLayout loading = (LinearLayout) findViewById(R.id.preview_layout);
		loading.setVisibility(View.GONE);

		grid.setOnItemClickListener(new ThemeItemListener(this));

		// This activity must be the context, since the loader's onPreExecute casts it to
		// ColoringSelectActivity. The loader reports true at once when the cache is already
		// loaded.
		ColoringZipLoader.startLoading(this, new ThemeArchiveLoadCallback(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the preview bitmaps and empties BitmapCache, so a later preview downloads again.
		BitmapCache.recycleAll();
	}

	@Override
	public void onActivityResult(int reqCode, int result, Intent intent) {
		// -2 means the preview was closed without choosing a theme
		if (result != -2) {
			// When nothing has set selectedTheme, result is read as an ordinal, e.g. 2 gives RED.
			if (selectedTheme == null) {
				selectedTheme = ColoringTheme.values()[result];
			}

			long currentId = Account.getCurrentAccountId(this);
			String prefsName = Long.toString(currentId);
			SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("preference_coloring_key", selectedTheme.name());
			e.commit();
			Toast.makeText(getApplicationContext(), R.string.preference_toast_color_changing, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}

}
