/*
 * Keeps Twitter's short-URL lengths for http and https and the characters reserved per media in
 * static fields, backed by the "tco_pref" preferences. Each getter loads its stored value the
 * first time it is called with a Context. Until a value is known it falls back to 22, 23 or 23.
 * fetchConfiguration asks Twitter for the API configuration on a background task. Back on the main
 * thread, it writes each positive value both to the fields and to the preferences.
 */
package jp.norrato.jigtwi.android.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterAPIConfiguration;

/**
 * TWITTERのURL短縮設定を取得するユーティリティ
 *
 */
public final class ShortUrlConfig {
	/**
	 * Zero means not yet loaded; the fields are shared by all callers in the process.
	 */
	private static int shortUrlLength;
	private static int shortUrlLengthHttps;
	private static int charactersReservedPerMedia;

	/**
	 * TWITTER上でShortURLとして使用される文字列の長さを返します。
	 * ShortURLの長さが取得できていない場合は{@code 22}を返します
	 * @param context {@link Context}を指定するとShortURLの長さをストレージから取得します。
	 * @return ShortURLとして使用される文字列のデフォルトの長さ
	 */
	public static int getShortUrlLength(final Context context) {
		// A null context returns the default without loading, so a later call with a Context can
		// still load. Once a stored value such as 24 is read, later calls return it without
		// touching storage.
		if (shortUrlLength == 0 && context != null) {
			SharedPreferences pref = context.getSharedPreferences("tco_pref", Context.MODE_PRIVATE);
			shortUrlLength = pref.getInt("short_url_length", 22);
			DebugLog.verbose("sShortUrlLength = " + shortUrlLength);
		}
		return shortUrlLength == 0 ? 22 : shortUrlLength;
	}

	/**
	 * TWITTER上でShortURLとして使用される文字列の長さを返します。
	 * ShortURLの長さが取得できていない場合は{@code 23}を返します
	 * @param context {@link Context}を指定するとShortURLの長さをストレージから取得します。
	 * @return ShortURLとして使用される文字列のデフォルトの長さ
	 */
	public static int getShortUrlLengthHttps(final Context context) {
		// Same loading rule as the http length, with a default of 23.
		if (shortUrlLengthHttps == 0 && context != null) {
			SharedPreferences pref = context.getSharedPreferences("tco_pref", Context.MODE_PRIVATE);
			shortUrlLengthHttps = pref.getInt("short_url_length_https", 23);
		}
		return shortUrlLengthHttps == 0 ? 23 : shortUrlLengthHttps;
	}

	/**
	 * TWITTER上でMediaに対して予約されている文字数を返します。
	 * 値が取得できていない場合は{@code 23}を返します
	 * @param context {@link Context}を指定するとMediaに対して予約されている文字数をストレージから取得します。
	 * @return Mediaに対して予約されている文字数
	 */
	public static int getCharactersReservedPerMedia(final Context context) {
		// Same loading rule, with a default of 23.
		if (charactersReservedPerMedia == 0 && context != null) {
			SharedPreferences pref = context.getSharedPreferences("tco_pref", Context.MODE_PRIVATE);
			charactersReservedPerMedia = pref.getInt("characters_reserved_per_media", 23);
		}
		return charactersReservedPerMedia == 0 ? 23 : charactersReservedPerMedia;
	}


	/**
	 * TWITTERアクセス用{@link Twitter}を使用して、URL短縮のための設定値を非同期に取得します。
	 * 前回の取得より6時間以上経過していない場合は取得しません。
	 * @param context {@link Context}
	 * @param twitter {@link Twitter}
	 */
	public static void fetchConfiguration(final Context context, final Twitter twitter) {
		DebugLog.verboseMark();
		if (context == null || twitter == null) { return; }

		SharedPreferences pref = context.getSharedPreferences("tco_pref", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		// 21600000 ms is six hours. Example: if the last fetch was two hours ago, the check is
		// true and nothing is fetched. On first use the stored value is 0, so a fetch starts.
		if (pref.getLong("last_modified", 0) > now - 21600000L) {
			return;
		}
		// 再取得されないように先に時間更新済み
		SharedPreferences.Editor editor = pref.edit();
		// The timestamp is written before the task runs, so further calls within six hours start
		// no new fetch, even if this one fails.
		editor.putLong("last_modified", System.currentTimeMillis());
		editor.commit();

		// doInBackground runs off the main thread. onPostExecute runs on the main thread, so the
		// static fields are only updated there.
		new AsyncTask<Void, Void, TwitterAPIConfiguration>() {
			@Override
			protected TwitterAPIConfiguration doInBackground(Void... arg0) {
				return fetchConfiguration();
			}
			@Override
			protected void onPostExecute(TwitterAPIConfiguration conf) {
				// A null configuration means the request threw; the stored values are left as they
				// are.
				if (conf == null) {
					DebugLog.verbose("conf == null");
					return;
				}

				SharedPreferences pref = context.getSharedPreferences("tco_pref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();

				int sul = conf.getShortURLLength();
				// Non-positive values are ignored, so the previous length stays in force.
				if (sul > 0) {
					editor.putInt("short_url_length", sul);
					shortUrlLength = sul;
				}
				int sulhttps = conf.getShortURLLengthHttps();
				if (sulhttps > 0) {
					editor.putInt("short_url_length_https", sulhttps);
					shortUrlLengthHttps = sulhttps;
				}
				int copm = conf.getCharactersReservedPerMedia();
				if (copm > 0) {
					editor.putInt("characters_reserved_per_media", copm);
					charactersReservedPerMedia = copm;
				}
				// The accepted values are written in a single commit.
				editor.commit();

                DebugLog.verbose(
                		"sShortUrlLength = " + shortUrlLength
                		, "sShortUrlLengthHttps = " + shortUrlLengthHttps
                		, "sCharactersReservedPerMedia = " + charactersReservedPerMedia
                		);
			}

			/**
			 * API設定情報を取得します
			 * @return {@link TwitterAPIConfiguration}
			 */
			private TwitterAPIConfiguration fetchConfiguration() {
				try {
					return twitter.getAPIConfiguration();
				} catch (Exception e) {
					DebugLog.logException(e);
					return null;
				}
			}
		}.execute();
	}
}
