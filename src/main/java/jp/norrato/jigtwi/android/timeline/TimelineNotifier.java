package jp.norrato.jigtwi.android.timeline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TimelineNotifier {

	/**
	 * Tweets use id 0 and messages use id 1. Each new notification replaces the earlier one of the
	 * same kind.
	 */
	public static void notifyTweets(Context context, NotificationInfo info) {
		info.useDefaultIcon();
		info.setNotificationId(0);
		showNotification(context, info);
	}

	public static void notifyMessages(Context context, NotificationInfo info) {
		info.useDefaultIcon();
		info.setNotificationId(1);
		showNotification(context, info);
	}

	private static void showNotification(Context context, NotificationInfo info) {
		info.useDefaultIcon();
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(
				info.getIcon(),
                info.getTicker(),
                System.currentTimeMillis());
		
        notification.setLatestEventInfo(context, info.getTitle(),
        		info.getContentText(), null);
        // The notification is removed when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        int defaults = info.getDefaults();
		// defaults: sound, vibrate or both. Any other value adds neither.
		if (defaults == (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
        } else if (defaults == Notification.DEFAULT_SOUND) {
			notification.defaults |= Notification.DEFAULT_SOUND;
        } else if (defaults == Notification.DEFAULT_VIBRATE) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        int notificationId = info.getNotificationId();
        Intent intent = info.getIntent();
        PendingIntent contentIntent;
        // Without an intent, request code 0 targets TimelineNotifier. With one, the notification
        // id is the request code, and FLAG_UPDATE_CURRENT replaces the extras of an existing
        // pending intent.
        if (intent == null) {
        	contentIntent = PendingIntent.getActivity(
            		context, 0, new Intent(context, TimelineNotifier.class), 0);
        } else {
            contentIntent = PendingIntent.getActivity(
            		context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notification.contentIntent = contentIntent;

        // Cancels first so the new notification is posted fresh rather than updating the old one.
        manager.cancel(notificationId);
        manager.notify(notificationId, notification);
	}

}
