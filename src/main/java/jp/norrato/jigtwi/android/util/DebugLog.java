/*
 * Writes verbose, debug and error messages to the Android log, but only after init has set the
 * flag from AppConfig's debug mode; until then every logging method returns at once. Each
 * message's tag names the calling code, and its arguments are joined into one text.
 */
package jp.norrato.jigtwi.android.util;

import android.content.Context;
import android.util.Log;

public final class DebugLog {

	private static boolean debugEnabled = false;

	public static void init(Context context) {
		debugEnabled = AppConfig.isDebugMode(context);
	}

	/**
	 * True when the debug mode is on, so the debug log and the "Debug Mode On" notice are shown.
	 */
	public static boolean isManualEnabled(Context context) {
		return AppConfig.isDebugMode(context);
	}

	private static String getTag() {
		StackTraceElement stackElement = new Throwable().getStackTrace()[2];
		String tag = stackElement.getClassName();
		int pos = tag.lastIndexOf(".");
		if (pos != -1) {
			tag = tag.substring(pos + 1);
		}
		tag += "#" + stackElement.getMethodName();
		tag += ":" + stackElement.getLineNumber();
		return tag;
	}

	private static String getArgumentsMessage(Object[] args) {
		StringBuilder sb = new StringBuilder();
		// Arguments are joined with ", ", and a null argument is written as "null", so (1, null)
		// gives "1, null".
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				sb.append("null");
			} else {
				sb.append(args[i].toString());
			}
			if (i < args.length - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	public static void verboseMark() {
		if (!debugEnabled) return;

		Log.v(getTag(), " ");
	}

	public static void verbose(Object... args) {
		if (!debugEnabled) return;

		String tag = getTag();
		if (args.length == 0) {
			Log.v(tag, " ");
		} else {
			Log.v(tag, getArgumentsMessage(args));
		}
	}

	public static void debug(Object... args) {
		if (!debugEnabled) return;

		String tag = getTag();
		if (args.length == 0) {
			Log.d(tag, " ");
		} else {
			Log.d(tag, getArgumentsMessage(args));
		}
	}

	public static void error(Object... args) {
		if (!debugEnabled) return;

		String tag = getTag();
		if (args.length == 0) {
			Log.e(tag, " ");
		} else {
			Log.e(tag, getArgumentsMessage(args));
		}
	}

	public static void logException(Throwable t) {
		if (t == null) return;
		if (!debugEnabled) return;

		// The tag is taken here so that it names the caller of this method
		String tag = getTag();
		Object[] args = { "■■■■" + t.getClass().getSimpleName() + ": " + t.getMessage() + "■■■■" };
		if (debugEnabled) {
			Log.v(tag, getArgumentsMessage(args));
		}
		// The stack trace goes to standard error through printStackTrace, not through Log, and
		// only when debugging is on.
		t.printStackTrace();
	}
}
