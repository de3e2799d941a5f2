/*
 * Replaces each shortened URL in the text with its expanded form. A null array leaves the text
 * unchanged, and an exception returns the text as replaced so far.
 */
package jp.norrato.jigtwi.android.util;

import twitter4j.URLEntity;

public final class UrlExpander {

	public static String expandUrls(String text, URLEntity[] urls) {
		// URLを展開
		if (urls != null) {

			try {

				for (int i = 0; i < urls.length; i++) {
					text = TextUtil.replaceAllOccurrences(text, urls[i].getURL(), urls[i].getExpandedURL());
				}

			} catch (Exception e) {
			}
		}

		return text;
	}


}
