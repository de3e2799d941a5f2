package jp.norrato.jigtwi.android.util;

import java.util.regex.Pattern;

public final class TweetIdParser {

	private static final Pattern tweetUrlPattern = Pattern.compile("(http://|https://)(twitter.com/|twitter.com/#!/|mobile.twitter.com/|mobile.twitter.com/#!/|twtr.jp/user/)[a-z0-9_]+(/statuses/|/status/)[0-9]+", Pattern.CASE_INSENSITIVE);

	/**
	 * Returns the id after "/status/" or "/statuses/", with any suffix after its digits cut off.
	 * For example, ".../status/123/photo/1" and ".../status/123?s=20" give "123". Null or
	 * non-matching input gives null.
	 */
	public static String extractTweetId(String tweetUrlString) {

		if (tweetUrlString == null) {
			return null;
		}

		try {

			if (!tweetUrlPattern.matcher(tweetUrlString).find()) {
				return null;
			}

			String[] urlSplits = null;

			int index = tweetUrlString.indexOf("/status/");
			if (index > 0) {
				urlSplits = tweetUrlString.split("/status/");
			} else if (tweetUrlString.indexOf("/statuses/") > 0) {
				urlSplits = tweetUrlString.split("/statuses/");
			}

			// A second "/status/" produces extra parts and yields null.
			if (urlSplits.length == 2) {

				if (urlSplits[1].indexOf("/photo/") > 0) {
					return urlSplits[1].split("/photo/")[0].split("[^0-9]", 2)[0];
				}

				return urlSplits[1].split("[^0-9]", 2)[0];

			} else {
				return null;
			}

		} catch (Exception e) {
			DebugLog.logException(e);
		}

		return null;
	}

}
