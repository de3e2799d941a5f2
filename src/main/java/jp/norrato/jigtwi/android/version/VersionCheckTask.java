/*
 * Runs an update check the user starts, behind a progress dialog, and reports the result in a
 * dialog. It also holds the static helpers that the automatic check shares. downloadVersionText
 * fetches the JSON version file, loadVersionRecords reads or creates the single stored row with
 * _id 1, showUpdateDialog offers the update, and markChecked and recordChoice write that row back.
 */
package jp.norrato.jigtwi.android.version;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.util.AppInfo;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionCheckTask extends AsyncTask<Object, String, Boolean>{

	/**
	 * Filled only when a newer version is found: index 0 holds the version code, 1 the name and 2
	 * the note.
	 */
	private Object[] versionData = null;
	private Context context = null;
	private Dialog dialog = null;
	private ProgressDialog2 progressDialog = null;
	/**
	 * Set when the installed version code is at least the remote one. onPostExecute then shows the
	 * up-to-date message instead of the error.
	 */
	private boolean newerAvailable = false;

	public VersionCheckTask(Context context, Dialog dialog) {
		super();
		this.context = context;
        this.dialog = dialog;
	}

	@Override
    protected void onPreExecute() {
 		progressDialog = new ProgressDialog2(context, context.getResources()
                .getString(R.string.dialog_now_version_check));
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.show();
    }

	@Override
	protected Boolean doInBackground(Object... params) {

		if (!AppInfo.isNetworkAvailable(context)) {
			return false;
		}

		return fetchVersion();

	}

	private boolean fetchVersion() {

		String responseText = downloadVersionText(context);

		if (responseText.length() == 0) {
			return false;
		}

		try {

			JSONObject json = new JSONObject(responseText);

			if (json.optInt("version_code") == 0 ||
					json.optString("version_name").length() == 0) {
				return false;
			}

			int versionCode = json.optInt("version_code");

			if (AppInfo.getAppVersionCode(context) >= versionCode) {
				newerAvailable = true;
				return false;
			}

			versionData = new Object[3];
			versionData[0] = versionCode;
			versionData[1] = json.optString("version_name");
			versionData[2] = json.optString("version_note");

		} catch (JSONException e) {
			return false;
		}

		return true;
	}

	/**
	 * Joins lines without separators, and test mode reads a different file. Any failure gives an
	 * empty string, which both fetchVersion methods treat as no result.
	 */
	static String downloadVersionText(Context context) {
		StringBuilder responseText = new StringBuilder();

		InputStreamReader isr = null;
		BufferedReader br = null;

		try {

			String url = null;

			if (AppInfo.isTestMode(context)) {
				url = "https://version.example/android/app_version_test_10913.txt";
			} else {
				url = "https://version.example/android/app_version_10913.txt";
			}

			isr = new InputStreamReader(new URL(url).openStream());

			br = new BufferedReader(isr);

			String tmp;

			while ((tmp = br.readLine()) != null) {
				responseText.append(tmp);
			}

			DebugLog.debug("VERSION", responseText.toString());

		} catch (Exception e) {
			// Drops any partly read text, so a failed download never yields a truncated response.
			responseText.setLength(0);
		} finally {

			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
			}

			try {
				if (isr != null) {
					isr.close();
				}
			} catch (Exception e) {
			}

		}

		return responseText.toString();
	}

	@Override
	protected void onPostExecute(final Boolean isFetched) {

		if (progressDialog != null) {
			progressDialog.dismiss();
            progressDialog = null;
		}


		// The dialog passed to the constructor is closed whatever the outcome.
		dialog.dismiss();

		if (isFetched) {

			final Context context = this.context;
			final Object[] versionData = this.versionData;

			VersionInfo[] records = loadVersionRecords(context);

			showUpdateDialog(context, versionData, records);

		} else {

			if (newerAvailable) {
				DialogFactory.newOkDialog(context,
		                context.getString(R.string.dialog_title_confirm),
		                context.getString(R.string.dialog_latest_versin),
		                new OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                    }
		                }).show();
			} else {
				DialogFactory.newErrorDialog(context,
		                context.getString(R.string.dialog_version_check_error),
		                new OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                    }
		                }).show();
			}

		}
	}

	/**
	 * A missing row is created with state 0, the installed version code and previous time 0, so
	 * the six-hour wait does not hold back the next automatic check.
	 */
	public static VersionInfo[] loadVersionRecords(Context context) {

		VersionInfo[] records = VersionStore.query(context,
				"_id=?",
				new String[] {
				"1"
		}, "", "1");

		if (records == null || records.length == 0) {

			records = new VersionInfo[1];
			records[0] = new VersionInfo();
			records[0].setId(1);
			records[0].setState(0);
			records[0].setVersionCode(AppInfo.getAppVersionCode(context));
			records[0].setPreviousTime(0);

			VersionStore.save(records, context);
		}

		return records;
	}

	/**
	 * Each button is identified by its view tag. Update now records state 0 and opens the store
	 * page only when online, and otherwise it just saves the check time. Later records 1 and skip
	 * records 2, both with the offered version code.
	 */
	static void showUpdateDialog(final Context context, final Object[] versionData, final VersionInfo[] records) {

		Dialog updateDialog = DialogFactory.newUpdateDialog(context,
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (v.getTag().equals(DialogButton.UPDATE_NOW.toString())) {

							if (AppInfo.isNetworkAvailable(context)) {

								recordChoice(context, versionData, 0);

								String pkg = context.getPackageName();
								Intent market = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + pkg));
								context.startActivity(market);

							} else {
								markChecked(context, records);
							}

						} else if (v.getTag().equals(DialogButton.UPDATE_LATER.toString())) {

							recordChoice(context, versionData, 1);

						} else if (v.getTag().equals(DialogButton.UPDATE_SKIP.toString())) {
							recordChoice(context, versionData, 2);
						}
					}
				}, versionData);

		updateDialog.show();
	}

	/**
	 * State and version code are written back unchanged. Only the check time moves to now, which
	 * restarts the six-hour wait.
	 */
	static void markChecked(Context context, VersionInfo[] records) {

		//チェックしたことにする
		records[0].setId(1);
		records[0].setState(records[0].getState());
		records[0].setVersionCode(records[0].getVersionCode());
		records[0].setPreviousTime(System.currentTimeMillis());

		VersionStore.save(records, context);
	}

	/**
	 * Overwrites row 1 with the offered version code from versionData[0], the choice and the
	 * current time.
	 */
	static void recordChoice(Context context, Object[] versionData, int choice) {

		VersionInfo[] records = new VersionInfo[1];
		records[0] = new VersionInfo();
		records[0].setId(1);
		records[0].setState(choice);
		records[0].setVersionCode((int)versionData[0]);
		records[0].setPreviousTime(System.currentTimeMillis());

		VersionStore.save(records, context);
	}
}
