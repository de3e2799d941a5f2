/*
 * Runs the automatic update check in the background and shows the update dialog on the UI thread
 * when a newer version that was not skipped is found. doInBackground loads the stored record
 * through VersionCheckTask and returns early when offline or when the last check was less than six
 * hours ago. fetchVersion then fills versionData, which onPostExecute hands to showUpdateDialog.
 */
package jp.norrato.jigtwi.android.version;

import android.content.Context;
import android.os.AsyncTask;

import jp.norrato.jigtwi.android.util.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class AutoVersionCheckTask extends AsyncTask<Object, String, Boolean> {

	private Integer latestVersionCode = 0;
	private Object[] versionData = null;
	private VersionInfo[] records = null;
	private Context context = null;

	public AutoVersionCheckTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Object... params) {

		//ネットワークがつながるかチェック
		if (!AppInfo.isNetworkAvailable(context.getApplicationContext())) {
			return false;
		}

		records = VersionCheckTask.loadVersionRecords(context.getApplicationContext());

		//6時間経っているかチェック
		if (System.currentTimeMillis() - records[0].getPreviousTime() < 21600000) {
			return false;
		}

		boolean canUpdate = fetchVersion(records);

		// Saving the check time here makes the next run wait another six hours. A found update
		// leaves the time unchanged until the user picks a button.
		if (!canUpdate) {
			VersionCheckTask.markChecked(context.getApplicationContext(), records);
		}

		return canUpdate;
	}

	private boolean fetchVersion(VersionInfo[] records) {

		String responseText = VersionCheckTask.downloadVersionText(context.getApplicationContext());

		if (responseText.length() == 0) {
			return false;
		}

		try {

			JSONObject json = new JSONObject(responseText);

			if (json.optInt("version_code") == 0 ||
					json.optString("version_name").length() == 0) {
				return false;
			}

			latestVersionCode = json.optInt("version_code");

			if (AppInfo.getAppVersionCode(context.getApplicationContext()) >= latestVersionCode) {
				VersionCheckTask.markChecked(context.getApplicationContext(), records);
				return false;
			}

			//スキップ済みのバージョンかチェック
			if (latestVersionCode == records[0].getVersionCode() && records[0].getState() == 2) {
				VersionCheckTask.markChecked(context.getApplicationContext(), records);
				return false;
			}

			versionData = new Object[3];
			versionData[0] = latestVersionCode;
			versionData[1] = json.optString("version_name");
			versionData[2] = json.optString("version_note");

		} catch (JSONException e) {
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(final Boolean isFetched) {
		if (isFetched) {

			final Context context = this.context;
			final Object[] versionData = this.versionData;
			final VersionInfo[] records = this.records;

			VersionCheckTask.showUpdateDialog(context, versionData, records);

		}
	}


}
