/*
 * Settings screen for the current account: it reads that account's SharedPreferences file, fills
 * five category layouts with one row per PreferenceItem, and sends row taps to
 * PreferenceClickListener, whose editors save through onPreferenceChanged. Every saved change,
 * reset or API-saving action ends in buildPreferenceList, which re-inflates all rows so shown
 * values stay current. The onFinish intent extra decides whether leaving returns to account
 * selection.
 */
package jp.norrato.jigtwi.android.pref;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.SelectAccountActivity;
import jp.norrato.jigtwi.android.coloring.ColoringTheme;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

/**
 * アプリケーションの動作設定画面の Activity。
 */
public class JigtwiPreferenceActivity extends Activity implements
		PreferenceChangeListener {

	/**
	 * Preferences file of the account current in onCreate, named by its id; rows read from it and
	 * onPreferenceChanged writes to it.
	 */
	SharedPreferences prefs;
	/**
	 * Value of the onFinish extra; only the exact string SelectAccountActivity changes what back
	 * does.
	 */
	String finishTarget;
	/**
	 * Non-null exactly while a progress dialog is showing, so showProgress and hideProgress can be
	 * called repeatedly without stacking or double-dismissing.
	 */
	private Dialog progressDialog;
	/**
	 * Background-image confirmation dialog, kept here so PictureBackgroundConfirmListener can
	 * dismiss it.
	 */
	AppDialog confirmDialog;

	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.init(this);
		StrictMode.ThreadPolicy policy =
				new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		DebugLog.verboseMark();
		super.onCreate(savedInstanceState);

		// The hardware acceleration flag is only set from Honeycomb (API 11) on, where it exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView(R.layout.preference);
		prefs =
				getSharedPreferences(Long.toString(Account
						.getCurrentAccountId(this)), Activity.MODE_PRIVATE);

		this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		buildPreferenceList();

		findViewById(R.id.preference_back_button).setOnClickListener(
				new BackButtonListener(this));

		// finishTarget stays null without an intent or extra, so back then just finishes.
		Intent intent = getIntent();
		if (intent != null) {
			finishTarget = intent.getStringExtra("onFinish");
		}
	}

	/**
	 * Shows the processing dialog unless one is already up; ClearCacheTask and finish both call
	 * this.
	 */
	protected final void showProgress() {
		if (progressDialog == null) {
			progressDialog =
					new ProgressDialog2(this,
							R.string.preference_processing);
			progressDialog.show();
		}
	}

	/**
	 * Does nothing when no dialog is showing, so onStop can call it unconditionally.
	 */
	final void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Rebuilds all five categories; it can be called repeatedly because addCategoryItems removes
	 * the old rows first. Array order sets display order.
	 */
	final void buildPreferenceList() {
		addCategoryItems(
				R.id.preference_cate_show_timeline,
				new PreferenceItem[] { PreferenceItem.TEXT_SIZE,
						PreferenceItem.NAME_VIEW, PreferenceItem.ICON_POSITION,
						PreferenceItem.TWEET_TIME_FORMAT,
						PreferenceItem.ENABLE_INLINE_IMAGE,
						PreferenceItem.COLORING,
						PreferenceItem.ENABLE_PICTURE_BACKGROUND,
						PreferenceItem.BALLOON_TRANSPARENT });

		addCategoryItems(R.id.preference_cate_get_timeline,
				new PreferenceItem[] { PreferenceItem.GET_TWEET_COUNT,
						PreferenceItem.ENABLE_AUTO_NEXT_LOAD,
						PreferenceItem.ENABLE_SIMULTANEOUS_REFRESH,
						PreferenceItem.SEARCH_LANG,
						PreferenceItem.LIST_STATUSES_INCLUDE_RTS });

		addCategoryItems(R.id.preference_cate_post_tweet, new PreferenceItem[] {
				PreferenceItem.ENABLE_MULTI_REPLY_DOT,
				PreferenceItem.SENDABLE_BY_ENTER_ACTION,
				PreferenceItem.ENABLE_AUTO_REFRESH_AFTER_TWEET });

		addCategoryItems(R.id.preference_cate_footer, new PreferenceItem[] {
				PreferenceItem.ENABLE_FOOTER,
				PreferenceItem.FOOTER_TEXT });

		addCategoryItems(R.id.preference_cate_others, new PreferenceItem[] {
				PreferenceItem.VOLUME_KEY_ACTION,
				PreferenceItem.SCREEN_ORIENTATION_FIX,
				PreferenceItem.HIDE_SHUTDOWN_DIALOG,
				PreferenceItem.TIMELINE_API_LIMIT_TOAST,
				PreferenceItem.CLEAR_CACHE, PreferenceItem.API_ECO,
				PreferenceItem.RESET });
	}

	/**
	 * Inflates one row per item into the given LinearLayout after removing its existing rows. Each
	 * row shows the title and a value chosen by the item's type, and gets a
	 * PreferenceClickListener unless a controlling boolean setting is off.
	 */
	private void addCategoryItems(final int layoutId, final PreferenceItem[] items) {
		final LinearLayout parent = (LinearLayout) findViewById(layoutId);
		parent.removeAllViews();
		for (int i = 0; i < items.length; i++) {
			PreferenceItem item = items[i];
			View v = inflater.inflate(R.layout.preference_item_vertical, null);

			// Top, middle and bottom backgrounds group the rows; with three items, indexes 0, 1, 2
			// get top, middle, bottom. A single item gets top, since index 0 is tested first.
			v.setBackgroundResource(i == 0 ? R.drawable.simple_list_top_selector
					: i == items.length - 1 ? R.drawable.simple_list_bottom_selector
							: R.drawable.simple_list_middle_selector);

			TextView titleText = (TextView) v.findViewById(R.id.preference_item_param);
			titleText.setText(item.titleResId);
			// Action rows (reset, clear cache, API saving) have no value line, so the title alone
			// gets extra top and bottom padding.
			if (item.type ==
					PreferenceType.RESET
					|| item.type == PreferenceType.CLEAR_CACHE
					|| item.type == PreferenceType.API_ECO) {
				final int paddingTopAndBottom =
						getResources().getDimensionPixelSize(
								R.dimen.preference_single_line_item_padding_top_and_bottom);
				titleText.setPadding(titleText.getPaddingLeft(), paddingTopAndBottom,
						titleText.getPaddingRight(), paddingTopAndBottom);
			}

			TextView valueText = (TextView) v.findViewById(R.id.preference_item_value);
			if (item.type == PreferenceType.CHOICE) {
				// Choice rows show the label of the stored option as resolved by loadChoice.
				LabelledOption opt = item.loadChoice(prefs);
				valueText.setText(opt.getLabelResId());

			} else if (item.type == PreferenceType.BOOLEAN) {
				boolean b = prefs.getBoolean(item.key, item.defaultBoolean);
				valueText.setText(b ? item.trueLabelResId : item.falseLabelResId);

			} else if (item.type == PreferenceType.INTEGER) {
				// 既定の文字サイズは 14
				int textSize = prefs.getInt(item.key, 14);
				valueText.setText(String.valueOf(textSize));

			} else if (item.type == PreferenceType.COLORING) {
				String color =
						prefs.getString(item.key, ColoringTheme.BLUE.name());
				// valueOf throws if the stored name matches no ColoringTheme constant; when
				// nothing is stored, BLUE is used.
				ColoringTheme c = ColoringTheme.valueOf(color);
				valueText.setText(c.getLabelResId());

			} else if (item.type == PreferenceType.TEXT) {
				String value = prefs.getString(item.key, "");
				valueText.setText(value);

			} else if (item.type ==
					PreferenceType.RESET
					|| item.type == PreferenceType.CLEAR_CACHE
					|| item.type == PreferenceType.API_ECO) {
				valueText.setVisibility(View.GONE);
			}

			// Action rows also hide the arrow icon; tapping them opens a confirmation rather than
			// an editor.
			View nextIcon = v.findViewById(R.id.preference_item_next_icon);
			if (item.type == PreferenceType.RESET
					|| item.type == PreferenceType.CLEAR_CACHE
					|| item.type == PreferenceType.API_ECO) {
				nextIcon.setVisibility(View.GONE);
			}

			// BALLOON_TRANSPARENT depends on ENABLE_PICTURE_BACKGROUND and FOOTER_TEXT on
			// ENABLE_FOOTER. When the controlling boolean is false, the row gets greyed text and
			// no click listener; for example, with the footer off the footer text row ignores taps
			// until the footer is turned on and the list rebuilt.
			PreferenceItem otherItemToBeEnabled = null;
			if (item == PreferenceItem.BALLOON_TRANSPARENT)
				otherItemToBeEnabled = PreferenceItem.ENABLE_PICTURE_BACKGROUND;
			else if (item == PreferenceItem.FOOTER_TEXT)
				otherItemToBeEnabled = PreferenceItem.ENABLE_FOOTER;
			boolean enabledNow = true;
			if (otherItemToBeEnabled != null) {
				enabledNow =
						prefs.getBoolean(otherItemToBeEnabled.key, otherItemToBeEnabled.defaultBoolean);
			}
			if (enabledNow)
				v.setOnClickListener(new PreferenceClickListener(this, item));
			else {
				titleText.setTextColor(getResources().getColor(R.color.preference_disable_text_color));
				valueText.setTextColor(getResources().getColor(R.color.preference_disable_text_color));
			}
			parent.addView(v);
		}
	}

	@Override
	public final void onPreferenceChanged(final PreferenceItem item, final Object param) {
		DebugLog.verbose(item, param);
		SharedPreferences.Editor editor;
		if (param instanceof LabelledOption) {
			LabelledOption choice = (LabelledOption) param;
			editor = prefs.edit();
			editor.putString(item.key, choice.toString());
			editor.commit();

		} else if (param instanceof Boolean) {
			boolean bool = ((Boolean) param).booleanValue();
			DebugLog.verbose(item, bool);
			editor = prefs.edit();
			editor.putBoolean(item.key, bool);
			editor.commit();

		} else if (param instanceof Integer) {
			int intValue = ((Integer) param).intValue();
			editor = prefs.edit();
			editor.putInt(item.key, intValue);
			editor.commit();
		} else if (param instanceof String) {
			String str = (String) param;
			editor = prefs.edit();
			editor.putString(item.key, str);
			editor.commit();
		}

		// The volume key action is also copied to every saved account's file, as the option's
		// name(), so it applies whichever account is active.
		if (item == PreferenceItem.VOLUME_KEY_ACTION) {
			final String key = item.key;
			final String value = ((LabelledOption) param).name();
			final Context ctx = this.getApplicationContext();
			List<Account> accounts = Account.loadAccounts(ctx);
			for (Account account : accounts) {
				final long accountId = account.getId();
				SharedPreferences acc =
						ctx.getSharedPreferences(Long.toString(accountId),
								Activity.MODE_PRIVATE);
				acc.edit().putString(key, value).commit();
			}
		}
		buildPreferenceList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHook.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityLifecycleHook.onActivityStop(this);
		// Dismisses any progress dialog still showing when the activity stops, including the one
		// finish opens.
		hideProgress();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The coloring screen is started for a result by PreferenceClickListener. With a picture
		// background enabled, the user is first asked whether to turn it off and
		// PictureBackgroundConfirmListener finishes the screen; otherwise it finishes at once.
		if (resultCode == RESULT_OK) {
			boolean enablePicBackground =
					prefs.getBoolean(PreferenceItem.ENABLE_PICTURE_BACKGROUND.key,
							PreferenceItem.ENABLE_PICTURE_BACKGROUND.defaultBoolean);
			if (enablePicBackground) {
				PictureBackgroundConfirmListener confListener =
						new PictureBackgroundConfirmListener(this);
				final String msg =
						getString(R.string.dialog_message_confirm_color_setting_background_image_on);
				confirmDialog =
						DialogFactory
								.newYesNoDialog(this, getString(R.string.dialog_title_confirm),
										msg, confListener);
				confirmDialog.show();
				return;
			}

			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// A back key-down while opened from account selection returns there and consumes the
		// event; all other events go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (finishTarget != null && finishTarget.equals("SelectAccountActivity")) {
				Intent i = new Intent(this, SelectAccountActivity.class);
				this.startActivity(i);
				this.finish();
				return true;
			}
		}
		boolean r = false;
		try {
			r = super.dispatchKeyEvent(event);
		} catch (Exception e) {
		} // 例外は無視する
		return r;
	}

	@Override
	public void finish() {
		this.showProgress();
		super.finish();
	}

	/** 処理完了メッセージをトーストで表示する。 */
	void showToast(final int textResId) {
		// Uses the toast_row layout with the user icon and header hidden, centred on screen, so
		// only the message text shows.
		final View row = getLayoutInflater()
				.inflate(R.layout.toast_row, null);
		row.findViewById(R.id.user_icon).setVisibility(View.GONE);
		row.findViewById(R.id.toast_row_header).setVisibility(View.GONE);
		((TextView) row.findViewById(R.id.toast_row_text))
				.setText(textResId);
		final Toast toast =
				new Toast(getApplicationContext());
		toast.setView(row);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}
