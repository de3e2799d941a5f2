/*
 * On any broadcast, removes one row from `StatusesDatabase` and toasts the size of that row's
 * response list. Nothing is shown when the table gives back no row or reading fails.
 */
package jp.norrato.jigtwi.android.unused;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import jp.norrato.jigtwi.android.util.DebugLog;

public class StatusesBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.verbose(intent);
		StatusesDatabase db = new StatusesDatabase(context);
		StatusEntry status = db.popStatus();
		// The database can be closed right away because the entry is already fully deserialized in
		// memory.
		db.close();
		if (status == null) {
			return;
		}
		Toast.makeText(context, "StatusesBroadcastReceiver#onReceive! " + status.getResponseList().size(), Toast.LENGTH_LONG).show();
	}

}
