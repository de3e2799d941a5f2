/*
 * Converts a string to ISO-8859-1 bytes, one byte per char, and returns null if the conversion
 * throws.
 */
package jp.norrato.jigtwi.android.util;

final class Latin1 {

	public static byte[] encode(final String s) {
		try {
		    return s.getBytes("ISO8859_1");
		} catch (Exception e) {
		    return null;
		}
	}
}
