/*
 * Lists the kinds of auto-link and holds one regular expression per kind, with the link text in
 * group 1. match wraps the source text in a Matcher, or gives null for OTHER, which has no
 * pattern.
 */
package jp.norrato.jigtwi.android.twitter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum AutoLinkType {
	URL(Pattern.compile("((https?)(:\\/\\/[-_.!~*\\'a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+))", Pattern.CASE_INSENSITIVE)),
	/**
	 * The part before the @ must be the start of the text or a character outside letters, digits
	 * and underscore, so "a@b" yields no user.
	 */
	USER(Pattern.compile("(?:^|[^a-zA-Z0-9_]+)(@[A-Za-z0-9_-]+)")),
	HASHTAG(Pattern.compile("(?:^|[^\u30fc\u309b\u309c\u3005\u30fe\u30fd\u3041-\u30f6\u4e00-\u9fa0\uff66-\uff9f\uff41-\uff5a\uff21-\uff3a\uff10-\uff19a-zA-Z0-9_\\/]+)([#\uff03][\u30fc\u309b\u309c\u3005\u30fe\u30fd\u3041-\u30f6\u4e00-\u9fa0\uff66-\uff9f\uff41-\uff5a\uff21-\uff3a\uff10-\uff19a-zA-Z0-9_]*[\u30fc\u309b\u309c\u3005\u30fe\u30fd\u3041-\u30f6\u4e00-\u9fa0\uff66-\uff9f\uff41-\uff5a\uff21-\uff3a\uff10-\uff19a-zA-Z]+[\u30fc\u309b\u309c\u3005\u30fe\u30fd\u3041-\u30f6\u4e00-\u9fa0\uff66-\uff9f\uff41-\uff5a\uff21-\uff3a\uff10-\uff19a-zA-Z0-9_]*)")),
	/**
	 * The number must begin with a zero, half- or full-width, and must not follow another digit.
	 */
	TEL(Pattern.compile("(?:^|[^0-9０-９])(([0０][0-9０-９]{1,4}[-‐－ ]?|[\\(（]?[0０][0-9０-９]{1,4}[\\)）]? ?)([0-9０-９]{1,4}[-‐－ ]?|[\\(（][0-9０-９]{1,4}[\\)）]? ?)[0-9０-９]{3,4})")),
	OTHER(null);

	private Pattern pattern;

	private AutoLinkType(final Pattern pattern) {
		this.pattern = pattern;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public Matcher match(final String src) {
		// Callers must check for null, as extract does.
		if (pattern == null) {
			return null;
		}
		return pattern.matcher(src);
	}
}
