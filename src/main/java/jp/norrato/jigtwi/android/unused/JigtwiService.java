/*
 * Keeps a wakeup alarm armed and, on its own interval commands, broadcasts a timeline refresh no
 * more than once every five minutes. Each start command cancels the previous alarm and sets a new
 * one 10 seconds ahead, and that alarm starts this same service with action "interval". Only
 * interval commands can send the "update_timeline" broadcast, and only while `suspended` is false.
 * Binding returns a `ServiceBinder` that wraps this instance.
 */
package jp.norrato.jigtwi.android.unused;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public class JigtwiService extends Service {

	private PendingIntent alarmIntent = null;
	private long lastUpdateTime = 0; // ms
	private long intervalStart = 0;
	private long intervalLength = 0;
	private boolean suspended = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onRebind(Intent intent) {
		
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true; // Return true to cause onRebind() to be called later.
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		if (alarmIntent != null) {
			// Cancelling first keeps only one alarm pending, because each command re-arms below.
			alarmManager.cancel(alarmIntent);
			alarmIntent = null;
		}
		
		// The elapsed-realtime clock keeps counting during sleep, and the WAKEUP type wakes the
		// device when the alarm fires.
		long newTimer = 10*1000 + SystemClock.elapsedRealtime();
		Intent newIntent = new Intent(this, JigtwiService.class);
		newIntent.setAction("interval");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent slot on every
		// call.
		alarmIntent = PendingIntent.getService(getApplicationContext(), 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, newTimer, alarmIntent);
		
		if (intent != null && "interval".equals(intent.getAction())) {
			if (!suspended) {
				long now = System.currentTimeMillis();
				long diff = now - lastUpdateTime;
				// `lastUpdateTime` starts at 0, so the first interval always broadcasts. After
				// that, a tick 4 minutes later is skipped and one 5 minutes later broadcasts.
				if (diff >= 5 * 60 * 1000) {
					Intent intent2 = new Intent();
					intent2.setAction("update_timeline");
					Context c = getApplicationContext();
					c.sendBroadcast(intent2);
					lastUpdateTime = now;
				}
			}
		}
		
		// START_STICKY lets the system restart the service with a null intent, which is why the
		// check above tests for null.
		return START_STICKY;
	}
	
}
