/*
 * Reports activity session start and stop and user events to Flurry analytics, and skips all
 * reporting while the app's version name is longer than seven characters. onActivityStart and
 * onActivityStop each recompute the shared static skipAnalytics flag before calling Flurry, and
 * logEvent reads that flag. The flag starts false, so events logged before any start call are
 * still sent. Each event carries the hour of day and, when it is non-empty, a keyword.
 */
package jp.norrato.jigtwi.android.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Flurry による解析イベントの通知を行います。
 */
public final class ActivityLifecycleHook {
	
	/**
	 * Shared by all methods: the start and stop hooks set it and logEvent reads it, so it reflects
	 * the most recent lifecycle call.
	 */
	private static boolean skipAnalytics = false;

	/**
	 * Flurry のセッションを開始します。バージョン名が長い場合は通知を行いません。
	 * @param context	コンテキストです。
	 */
	public static void onActivityStart(final Context context) {
		DebugLog.verboseMark();

		// Recomputed on every start so that a session is never opened for a long version name.
		skipAnalytics = AppInfo.isLongVersionName(context);
		if (!skipAnalytics) {
			FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");
			FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
		}
	}

	/**
	 * Flurry のセッションを終了します。バージョン名が長い場合は通知を行いません。
	 * @param context	コンテキストです。
	 */
	public static void onActivityStop(final Context context) {
		DebugLog.verboseMark();

		skipAnalytics = AppInfo.isLongVersionName(context);
		if (!skipAnalytics) {
			FlurryAgent.onEndSession(context);
		}
	}

	/**
	 * ユーザの何らかの動作に対するイベント発生を通知します。
	 * @param action	アクション名です。
	 */
	public static void logEvent(final String action) {
		// Passes an empty keyword, which the two-argument form leaves out of the event map.
		ActivityLifecycleHook.logEvent(action, "");
	}

	/**
	 * ユーザの何らかの動作に対するキーワード付きのイベント発生を通知します。
	 * @param action	アクション名です。
	 * @param keyword	キーワードです。
	 */
	public static void logEvent(final String action, final String keyword) {
		final Map<String, String> event = new HashMap<String, String>();

		// keyword must be non-null; an empty one is not added to the parameter map.
		if (!keyword.equals("")) {
			event.put("keyword", keyword);
		}

		// Local 24-hour clock hour, e.g. 14 at half past two in the afternoon, sent as the string
		// "14".
		final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		event.put("time", String.valueOf(hour));

		DebugLog.verbose("event", action);
		DebugLog.verbose("keyword", keyword);
		DebugLog.verbose("time", hour);

		if (!skipAnalytics) {
			FlurryAgent.logEvent(action, event);
		}
	}
}
