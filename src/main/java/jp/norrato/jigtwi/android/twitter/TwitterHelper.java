package jp.norrato.jigtwi.android.twitter;

import android.content.Context;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.util.TextUtil;

import twitter4j.TwitterException;

public final class TwitterHelper {
	private static String[] consumerKeys;
	private static String[] consumerSecrets;
	private static String decryptedKeyOne;
	private static String decryptedKeyTwo;

	/**
	 * 指定のインデックスに対応したTWITTERのアプリキーを取得します。<br>
	 * 現在は以下を参照できます。
	 * <ul>
	 * <li>{@code 0}: Android版JigTwi用のキー</li>
	 * <li>{@code 1}: JigTwi用のキー</li>
	 * </ul>
	 * @param context
	 * @param index 参照するキーのインデックス
	 * @return TWITTERのアプリキー
	 */
	public static String getConsumerKey(final Context context, final int index) {
		// The resource strings are read once, from the first caller's context. index must be 0 or
		// 1, or the array access throws. Decryption runs on every call and is not cached.
		if (consumerKeys == null) {
			consumerKeys = new String[2];
			consumerKeys[0] = context.getString(R.string.encrypt_consumer_key_jigtwi_for_android);
			consumerKeys[1] = context.getString(R.string.encrypt_consumer_key_jigtwi);
		}
		return TextUtil.decryptString(consumerKeys[index]);
	}

	/**
	 * 指定のインデックスに対応したTWITTERのシークレットキーを取得します。<br>
	 * 現在は以下を参照できます。
	 * <ul>
	 * <li>{@code 0}: Android版JigTwi用のキー</li>
	 * <li>{@code 1}: JigTwi用のキー</li>
	 * </ul>
	 * @param context
	 * @param index 参照するキーのインデックス
	 * @return TWITTERのシークレットキー
	 */
	public static String getConsumerSecret(final Context context,final int index) {
		// Same rules as getConsumerKey: the strings load on the first call, index is 0 or 1, and
		// decryption runs on every call.
		if (consumerSecrets == null) {
			consumerSecrets = new String[2];
			consumerSecrets[0] = context.getString(R.string.encrypt_consumer_secret_jigtwi_for_android);
			consumerSecrets[1] = context.getString(R.string.encrypt_consumer_secret_jigtwi);
		}
		return TextUtil.decryptString(consumerSecrets[index]);
	}

	/**
	 * 埋め込まれた暗号化済みの値の1つ目を復号して返します。
	 *
	 * @return 復号した値
	 */
	public static String getDecryptedKeyOne() {
		// Decrypted on the first call and reused after that.
		if (decryptedKeyOne == null) {
			decryptedKeyOne = TextUtil.decryptString("dEXkRctKvxF9GwPidVTqfwWCVonvYbDNf8/vtd/TmhcGe7GarKX+Sw==");
		}
		return decryptedKeyOne;
	}

	/**
	 * 埋め込まれた暗号化済みの値の2つ目を復号して返します。
	 *
	 * @return 復号した値
	 */
	public static String getDecryptedKeyTwo() {
		if (decryptedKeyTwo == null) {
			decryptedKeyTwo = TextUtil.decryptString("1t/Oy1HnczlVltdzf68vJQZ7sZqspf5L");
		}
		return decryptedKeyTwo;
	}

	/**
	 * 例外のメッセージに指定の文字列が含まれるかを判定します。
	 *
	 * @param e {@link TwitterException}
	 * @param message 探す文字列
	 * @return 含まれていればtrue
	 */
	public static boolean hasMessage(final TwitterException e, final String message) {
		// This is a case-sensitive substring test. A null exception or message gives false.
		return e != null && e.getMessage() != null && e.getMessage().indexOf(message) >= 0;
	}


	/**
	 * 指定の例外が「ステータスが見つからない」例外かを判定します。
	 *
	 * @param e {@link TwitterException}
	 * @return true-ステータスが見つからない false-それ以外
	 */
	public static boolean isStatusNotFound(final TwitterException e) {
		// The test matches on message text, including a Japanese message. "Not found" also
		// satisfies isUserNotFound, so one exception can pass both checks.
		return  TwitterHelper.hasMessage(e, "No status found")              // 存在しないステータスID
				|| TwitterHelper.hasMessage(e, "そのIDのツイートがありません") // 存在しないステータスID（日本語）
				|| TwitterHelper.hasMessage(e, "Not found")
				|| TwitterHelper.hasMessage(e, "Sorry, that page does not exist")
				;
	}

	/**
	 * 指定の例外が「ユーザーが見つからない」例外かを判定します。
	 *
	 * @param e {@link TwitterException}
	 * @return true-ユーザーが見つからない false-それ以外
	 */
	public static boolean isUserNotFound(final TwitterException e) {
		return TwitterHelper.hasMessage(e, "Not found")
				|| TwitterHelper.hasMessage(e, "not exist")
				;
	}

	/**
	 * 指定の例外が「認可されていない」例外かを判定します。
	 *
	 * @param e {@link TwitterException}
	 * @return true-認可されていない false-それ以外
	 */
	public static boolean isNotAuthorized(final TwitterException e) {
		// Both capitalisations are listed because hasMessage is case-sensitive.
		return TwitterHelper.hasMessage(e, "not authorized")
				|| TwitterHelper.hasMessage(e, "Not authorized");
	}

	/**
	 * 規制中の例外の場合trueを返す
	 *
	 * @param te エラー
	 * @return 規制中ならtrue
	 */
	public static boolean isRateLimited(final TwitterException te) {
		if (TwitterHelper.hasMessage(te, "Rate limit")) { return true; }
		return false;
	}

	/**
	 * 規制中の例外メッセージを返す
	 *
	 * @param context {@link Context}
	 * @param e {@link TwitterException}
	 * @param prefix メッセージに埋め込む文字列
	 * @return エラーメッセージ
	 */
	public static String getRateLimitMessage(final Context context, final TwitterException e, final String prefix) {
		// The wait time is shown only when the reset time is positive. Otherwise the message
		// without a time is used.
		if (e.getRateLimitStatus() != null && e.getRateLimitStatus().getSecondsUntilReset() > 0) {
			String unit;
			int time;
			if (e.getRateLimitStatus().getSecondsUntilReset() > 60) {
				// Over 60 seconds the wait is shown in whole minutes plus one. For example, 61 s
				// gives 2 and 120 s gives 3. Exactly 60 s stays in seconds.
				time = e.getRateLimitStatus().getSecondsUntilReset() / 60 + 1;
				unit = context.getString(R.string.dialog_message_error_rate_limit_time_unit_min);
			} else {
				time = e.getRateLimitStatus().getSecondsUntilReset();
				unit = context.getString(R.string.dialog_message_error_rate_limit_time_unit_sec);
			}
			// prefix, time and unit fill the format arguments in that order.
			return context.getString(R.string.dialog_message_error_rate_limit_time, prefix, time, unit);
		}
		return context.getString(R.string.dialog_message_error_rate_limit, prefix);
	}

}
