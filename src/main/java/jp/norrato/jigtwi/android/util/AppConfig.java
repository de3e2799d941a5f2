package jp.norrato.jigtwi.android.util;

import android.content.Context;

/**
 * アプリケーションの動作設定です。
 */
public final class AppConfig {

	/**
	 * デバッグモードかどうかを判定します。デバッグ可能なビルドでのみ true で、通常の実行では false です。
	 * @param context	コンテキストです。
	 * @return デバッグモードの場合は true を返却します。
	 */
	public static boolean isDebugMode(final Context context) {
		return AppInfo.isDebuggable(context);
	}
}
