/*
 * Decodes standard Base64 text into bytes. A static initializer builds DECODE_TABLE from ALPHABET
 * once, when the class loads. decode converts the string to Latin-1 bytes, counts the trailing
 * padding to size the output, then expands each group of four characters into up to three bytes.
 */
package jp.norrato.jigtwi.android.util;

/** Decodes Base64 Data. */
public final class Base64Decoder {

	static final byte[] ALPHABET = {
			(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
			(byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
			(byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
			(byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
			(byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
			(byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
			(byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
			(byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
			(byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
			(byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
			(byte) '8', (byte) '9', (byte) '+', (byte) '/' };
	/**
	 * Indexed by character code minus 43, the code of '+', which is the lowest alphabet character;
	 * 80 slots reach 'z' (43 + 79 = 122). Slots for characters outside the alphabet keep 0.
	 */
	static final byte[] DECODE_TABLE = new byte[80];

	static {
		for (int i = 0; i < Base64Decoder.DECODE_TABLE.length; ++i) {
			for (int j = 0; j < Base64Decoder.ALPHABET.length; ++j) {
				// For each slot, the linear search finds the alphabet position of character i +
				// 43.
				if (Base64Decoder.ALPHABET[j] == i + 43) {
					Base64Decoder.DECODE_TABLE[i] = (byte) j;
					break;
				}
			}
		}
	}

	/**
	 * Decodes a Base64 String to byte[].
	 *
	 * @param s
	 *            a Base64 String
	 * @return a decoded byte[]
	 */
	public static byte[] decode(final String s) {
		final byte[] raw = Latin1.encode(s);
		int i = raw.length - 1;
		int nEnd = 0;
		// 61 is the code of '='; each trailing padding character shortens the output by one byte.
		while (i >= 0 && raw[i] == 61) {
			++nEnd;
			--i;
		}
		// Every four input characters give three bytes, less one per trailing '='. E.g. 8
		// characters ending in "==" give 8 / 4 * 3 - 2 = 4 bytes. Input must be a multiple of four
		// characters long, with no whitespace.
		final int size = raw.length / 4 * 3 - nEnd;
		final byte[] result = new byte[size];
		int index = 0;
		for (i = 0; i < raw.length; i += 4) {
			final byte base1 = Base64Decoder.DECODE_TABLE[raw[i] - 43];
			final byte base2 = Base64Decoder.DECODE_TABLE[raw[i + 1] - 43];
			final byte base3 = Base64Decoder.DECODE_TABLE[raw[i + 2] - 43];
			final byte base4 = Base64Decoder.DECODE_TABLE[raw[i + 3] - 43];
			// Four 6-bit values are repacked into three bytes, and the index == size checks stop
			// early so that padding characters never write past the shortened result.
			result[index++] = (byte) (base1 << 2 | base2 >> 4);
			if (index == size) {
				break;
			}
			result[index++] = (byte) ((base2 & 15) << 4 | base3 >> 2);
			if (index == size) {
				break;
			}
			result[index++] = (byte) ((base3 & 3) << 6 | base4);
			if (index == size) {
				break;
			}
		}
		return result;
	}
}
