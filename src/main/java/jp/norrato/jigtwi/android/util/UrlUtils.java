package jp.norrato.jigtwi.android.util;

import java.io.UnsupportedEncodingException;

public final class UrlUtils {

	/**
	 * Combines relative URL and a base URL.
	 * Base URL can be null, in which case the relative URL is returned.
	 * @param baseUrl
	 * @param relativeUrl
	 * @return Absolute URL based on given base.
	 */
	public static String resolveUrl(String baseUrl, String relativeUrl) {

		// If baseURL is null, we return given url as such
		if (baseUrl == null) return relativeUrl;
		// Return base if relative URL is blank
		if (relativeUrl == null || relativeUrl.length() == 0) {
			// keep the directory part only
			int pos = baseUrl.lastIndexOf('/');
			if (pos > 0) {
				baseUrl = baseUrl.substring(0, pos + 1);
			}
			return baseUrl;
		}

		// Remove query part from base url
		int pos = baseUrl.indexOf('?');
		if (pos > 0) {
			baseUrl = baseUrl.substring(0, pos);
		}

		// Query part of relative URL is kept as such (not some relative thing there)
		String queryPart = null;
		// A relative URL that is only a query, such as "?p=2", is appended to the base after the
		// base's own query has been removed.
		pos = relativeUrl.indexOf('?');
		if (pos == 0) {
			return baseUrl + relativeUrl;
		} else if (pos > 0) {
			// The query is cut off so that any '/' or "../" in it is never read as a path step. It
			// is added back unchanged at the end.
			queryPart = relativeUrl.substring(pos);
			relativeUrl = relativeUrl.substring(0, pos);
		}

		// If relative URL has a known scheme (http, https, mailto, tel), it is returned as such
		String relativeUrlScheme = getScheme(relativeUrl);
		String baseUrlScheme = getScheme(baseUrl);
		if (relativeUrlScheme != null) {
			String encodedUrl;
			if (relativeUrlScheme.equals("http")) {
				encodedUrl = "http" + relativeUrl.substring(4);
				pos = encodedUrl.indexOf('/', 7);
				if (pos < 0) {
					encodedUrl += "/";
				}
				return appendQuery(encodedUrl, queryPart);
			} else if (relativeUrlScheme.equals("https")) {
				encodedUrl = "https" + relativeUrl.substring(5);
				pos = encodedUrl.indexOf('/', 8);
				if (pos < 0) {
					encodedUrl += "/";
				}
				return appendQuery(encodedUrl, queryPart);
			} else if (relativeUrlScheme.equals("mailto")) {
				encodedUrl = "mailto" + relativeUrl.substring(6);
				return appendQuery(encodedUrl, queryPart);
			} else if (relativeUrlScheme.equals("tel")) {
				encodedUrl = "tel" + relativeUrl.substring(3);
				return appendQuery(encodedUrl, queryPart);
			}
		}

		// If baseURL contains a valid scheme, peel it out.
		// Relative URLs like "//host/resources" (without the scheme part) take the scheme of the base
		String remain = baseUrl;
		if (baseUrlScheme != null) {
			if (baseUrlScheme.equals("http")) {
				if (relativeUrl.startsWith("//")) {
					return appendQuery("http:" + relativeUrl, queryPart);
				}
				String path = baseUrl.substring(7);
				baseUrl = "http://";
				remain = path;
			} else if (baseUrlScheme.equals("https")) {
				if (relativeUrl.startsWith("//")) {
					return appendQuery("https:" + relativeUrl, queryPart);
				}
				String path = baseUrl.substring(8);
				baseUrl = "https://";
				remain = path;
			} else {
				String path = baseUrl.substring(baseUrlScheme.length() + 3);
				baseUrl = baseUrlScheme.toLowerCase() + "://";
				remain = path;
			}
		} else {
			// With no scheme in the base, everything up to the base's first '/' is treated as the
			// host.
			baseUrl = "";
		}

		// Upper bound: the result never exceeds the scheme, base path and relative URL together,
		// plus one slash added after a base that has no slash.
		char[] absUrl = new char[baseUrl.length() + remain.length() + relativeUrl.length() + 1];
		int baseIndex = 0, absIndex = 0;
		// baseURL "scheme://" part
		for (; baseIndex < baseUrl.length(); baseIndex++, absIndex++) {
			absUrl[absIndex] = baseUrl.charAt(baseIndex);
		}

		// Copy path part of the base URL
		int slashIndex = remain.lastIndexOf('/');
		// remain "a.com/b/c.html" gives pathEndIndex 8, so "a.com/b/" is copied and "c.html" is
		// dropped. Without a slash, all of remain is kept and a slash is added after it.
		int pathEndIndex = slashIndex + 1;
		if (slashIndex < 0) {
			remain += "/";
			pathEndIndex = remain.length();
		}
		int dirPathEndIndex = absIndex;
		for (int i = 0; i < pathEndIndex; i++) {
			char ch = remain.charAt(i);
			absUrl[absIndex++] = ch;
			if (ch == '/') {
				// first slash ends the host part; copy the rest of the directory path
				dirPathEndIndex = absIndex;
				for (i++, baseIndex = absIndex; i < pathEndIndex; i++, baseIndex++) {
					absUrl[baseIndex] = remain.charAt(i);
				}
				absIndex = baseIndex;
				break;
			}
		}

		// "/path" is appended right after the host part
		if (relativeUrl.charAt(0) == '/') {
			remain = new String(absUrl, 0, dirPathEndIndex - 1) + relativeUrl;
			return appendQuery(remain, queryPart);
		}

		// Handling of relative paths
		for (int i = 0; i < relativeUrl.length();) {
			if (relativeUrl.startsWith("../", i)) {
				// parent dir
				while (absIndex > dirPathEndIndex) {
					absIndex--;
					if (absUrl[absIndex - 1] == '/') {
						break;
					}
				}
				i += 3; // skip "../"
			} else if (relativeUrl.startsWith("./", i)) {
				// current dir, skip
				i += 2;
			} else if (relativeUrl.startsWith("/", i)) {
				// extra slash, skip
				i += 1;
			} else {
				// Copy till next slash (/) or end of relative URL
				for (; i < relativeUrl.length(); i++, absIndex++) {
					char ch = relativeUrl.charAt(i);
					absUrl[absIndex] = ch;
					if (ch == '/') {
						i++;
						absIndex++;
						break;
					}
				}
			}
		}
		// Return final absolute URL
		remain = new String(absUrl, 0, absIndex);
		return appendQuery(remain, queryPart);
	}

	private static String getScheme(String url) {
		if (url == null) return null;
		int pos = url.indexOf(':');
		// pos > 0, so a string that starts with ':' has no scheme.
		if (pos > 0) {
			return url.substring(0, pos).toLowerCase();
		}
		return null;
	}

	private static String appendQuery(String url, String queryPart) {
		if (queryPart != null) {
			return url + queryPart;
		}
		return url;
	}

	/**
	 * Decodes HTML character entities in the given string.
	 * @param encodedStr string with entities
	 * @return decoded string
	 */
	public static String decodeHtmlEntities(String encodedStr) {
		// Null input throws NullPointerException. Text without '&' is returned as is.
		int startPos = encodedStr.indexOf('&');
		if (startPos < 0) return encodedStr;

		// DEFAULT copies text, AMPERSAND follows a '&', CODE collects a name, and NUMBER and
		// HEX_NUMBER collect digits after "&#" and "&#x". For example, "a &lt;b&gt; &#65;" gives
		// "a <b> A".
		final int DEFAULT = 0, AMPERSAND = 1, NUMBER = 2, CODE = 3, HEX_NUMBER = 4;
		StringBuilder outStr = new StringBuilder();
		StringBuilder code = new StringBuilder();
		int state = DEFAULT;
		outStr.append(encodedStr.substring(0, startPos));
		// Trailing '\0' makes the loop finish any pending entity
		encodedStr = encodedStr.substring(startPos) + '\0';
		for (int i = 0, len = encodedStr.length(); i < len; i++) {	
			char ch = encodedStr.charAt(i);
			switch (state) {
				case DEFAULT:
					if (ch != '&') { // Wait for &
						outStr.append(ch);
						break;
					}
					state = AMPERSAND;
					break;
				case AMPERSAND:
					// checking for alpha (&aacute)
					if (Character.isLetter(ch)) {
						code.append(ch);
						state = CODE;
					} else {
						if (ch == '#') {
							state = NUMBER;
						} else {
							if (ch == '&') {
								// With "&&", the first '&' is written literally and the second
								// starts a new entity.
								outStr.append('&');
							} else if (ch == '\0') {
								// A '&' at the very end of the input is kept literally.
								outStr.append('&');
							} else {
								// lone ampersand
								outStr.append('&');
								outStr.append(ch);
								state = DEFAULT;
							}
						}
					}
					break;
				case NUMBER:
					if (ch == 'x' || ch == 'X') {
						state = HEX_NUMBER;
						break;
					}
					// If numeric, then generate integer value
					if (Character.isDigit(ch)) {
						code.append(ch);
					} else {
						// append integer value
						try {
							// When there are no digits, as in "&#;", parsing fails and "&#" is
							// written with the ending character.
							int charcode = Integer.parseInt(code.toString());
							// Decimal codes 128 to 255, and 0, become a space. The entity may end
							// in ';', in '&', or in any other character, which is then kept, so
							// "&#65 " gives "A ".
							if (charcode >= 128 && charcode <= 255) charcode = ' ';
							char replaceCode = (char) charcode;
							if (replaceCode == 0) replaceCode = ' ';
							outStr.append(replaceCode);
							if (ch != ';' && ch != '&') outStr.append(ch);
						} catch (Exception exc) {
							// not a valid number
							outStr.append("&#");
							outStr.append(ch);
						}
						code.setLength(0);
						if (ch != '&') state = DEFAULT;
						else state = AMPERSAND;
					}
					break;
				case HEX_NUMBER:
					if (ch >= '0' && ch <= '9'
							|| ch >= 'a' && ch <= 'f'
							|| ch >= 'A' && ch <= 'F') {
						code.append(ch);
					} else {
						try {
							// "&#x41;" gives "A". The cast to char keeps only the low 16 bits.
							char replaceCode = (char) Integer.parseInt(code.toString(), 16);
							if (replaceCode == 0) replaceCode = ' ';
							outStr.append(replaceCode);
							if (ch != ';' && ch != '&') outStr.append(ch);
						} catch (Exception exc) {
							outStr.append("&#");
							outStr.append(ch);
						}
						code.setLength(0);
						if (ch != '&') state = DEFAULT;
						else state = AMPERSAND;
					}
					break;
				case CODE:
					if (Character.isLetter(ch)) {
						code.append(ch);
					} else {
						String codeStr = code.toString();
						// common entities
						if (codeStr.equals("amp")) {
							outStr.append('&');
						} else if (codeStr.equals("nbsp")) {
							outStr.append(' ');
						} else if (codeStr.equals("lt")) {
							outStr.append('<');
						} else if (codeStr.equals("gt")) {
							outStr.append('>');
						} else if (codeStr.equals("copy")) {
							outStr.append("(C)");
						} else if (codeStr.equals("reg")) {
							outStr.append("(R)");
						} else if (codeStr.equals("quot")) {
							outStr.append('"');
						} else if (codeStr.equals("raquo")) {
							outStr.append(">>");
						} else if (codeStr.equals("laquo")) {
							outStr.append("<<");
						} else if (codeStr.equals("apos")) {
							outStr.append('\'');
						} else if (codeStr.equals("thinsp")) {
							outStr.append('\u2009');
						} else if (codeStr.equals("ensp")) {
							outStr.append('\u2002');
						} else if (codeStr.equals("emsp")) {
							outStr.append('\u2003');
						} else {
							// unknown, so append as such
							outStr.append("&" + code);
						}
						code.setLength(0);
						if (ch != ';' && ch != '&') outStr.append(ch);
						if (ch != '&') state = DEFAULT;
						else state = AMPERSAND;
					}
					break;
			}
		}

		// remove the extra '\0' in the end
		if (outStr.length() > 0 && outStr.charAt(outStr.length() - 1) == '\0') {
			// The added '\0' is still present only when the input ended in plain text or an
			// unfinished entity, and it is removed here.
			outStr.setLength(outStr.length() - 1);
		}
		return outStr.toString();
	}

	private static String encodeWithCharset(String str, String charset) {
		try {
			byte strBytes[] = str.getBytes(charset);
			return percentEncode(strBytes);
		} catch (UnsupportedEncodingException exc) {
			DebugLog.logException(exc);
			// If the charset is unknown, the input is returned unencoded.
			return str;
		}
	}

	/**
	 * Percent-encodes the given byte array.
	 * @return Encoded String
	 */
	public static String percentEncode(byte[] urlBytes) {
		StringBuilder strBuf = new StringBuilder();
		for (int i = 0; i < urlBytes.length; i++) {
			// & 0xFF turns signed bytes into the range 0 to 255, so byte -1 becomes "%FF".
			int code = urlBytes[i] & 0xFF;
			// Only letters, digits, '.', '_' and '-' pass through. Everything else, including '~'
			// and space, is encoded, so a space becomes "%20".
			if (code >= 'a' && code <= 'z'
					|| code >= 'A' && code <= 'Z'
					|| code >= '0' && code <= '9'
					|| code == '.' || code == '_' || code == '-') {
				strBuf.append((char) code);
			} else {
				// Codes below 16 are padded to two hex digits, so a newline gives "%0A".
				if (code < 16) {
					strBuf.append("%0");
					strBuf.append("0123456789ABCDEF".charAt(code));
				} else {
					strBuf.append("%");
					strBuf.append("0123456789ABCDEF".charAt(code / 16));
					strBuf.append("0123456789ABCDEF".charAt(code % 16));
				}
			}
		}
		return strBuf.toString();
	}


	/**
	 * Cleanup and encode file name.
	 * 
	 * @param fileUrl File name - or complete path
	 * @return Percent-encoded file name in UTF-8
	 */
	public static String encodeFileName(String fileUrl) {
		int lastSlash, lastDot;
		// Only the name between the last '/' and the last '.' is encoded. "dir/a b.txt" gives
		// "dir/a%20b.txt", and "dir/a%20b.txt" stays the same because "%20" is first turned back
		// into a space.
		lastSlash = fileUrl.lastIndexOf("/") + 1;
		lastDot = fileUrl.lastIndexOf(".");
		//correct the last position if missing
		if (lastDot < lastSlash) lastDot = fileUrl.length();

		String fileName = fileUrl.substring(lastSlash, lastDot);
		String decodedFileName = fileName;
		if (fileName.contains("%20")) {
			decodedFileName = fileName.replaceAll("%20", " ");
		}
		String encodedFileName = encodeWithCharset(decodedFileName, "utf-8");
		// replace swaps every occurrence of the name anywhere in the path, not only in the last
		// segment.
		return fileUrl.replace(fileName, encodedFileName);
	}
}
