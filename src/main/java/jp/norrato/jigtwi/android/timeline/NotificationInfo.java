package jp.norrato.jigtwi.android.timeline;

import android.content.Intent;

import jp.norrato.jigtwi.android.R;

/**
 * Content of one notification. TimelineNotifier sets the icon and id before posting.
 */
public final class NotificationInfo {

	private int notificationId;
	private int icon;
	private String ticker;
	private String title;
	private String contentText;
	private Intent intent;
	
	/**
	 * デフォルトのバイブ、音。
	 * DefaultはNotificationに習って各Flagで指定。
	 */
	private int defaults;
	
	/**
	 * 0なら総合タイムライン。
	 * 1なら個チャ。
	 */
	public int getNotificationId() {
		return notificationId;
	}
	
	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}
	
	public int getIcon() {
		return icon;
	}

	public void useDefaultIcon() {
		icon = R.drawable.notification;
	}
	
	public String getTicker() {
		return ticker;
	}
	
	public void setTicker(String ticker) {
		this.ticker = ticker;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getContentText() {
		return contentText;
	}
	
	public void setContentText(String contentText) {
		this.contentText = contentText;
	}
	
	/**
	 * 1 is sound, 2 is vibrate and 3 is both. Within this class only clearDefaults writes it.
	 */
	public int getDefaults() {
		return defaults;
	}
	
	public void clearDefaults() {
		defaults = 0;
	}
	
	public Intent getIntent() {
		return intent;
	}
	
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	
}
