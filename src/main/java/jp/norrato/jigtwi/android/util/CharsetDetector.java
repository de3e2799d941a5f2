/*
 * Guesses the Japanese encoding of a byte array and returns one of "JIS", "UTF8", "SJIS" or
 * "EUCJIS". detect checks in order: any ESC byte means JIS, and a passing UTF-8 structure check
 * means UTF8. After that, a byte scan returns early on patterns it treats as decisive, and
 * otherwise weighs its counters to choose SJIS or EUCJIS. Pure ASCII or empty input ends as SJIS.
 */
package jp.norrato.jigtwi.android.util;

// 漢字コード自動判別

public final class CharsetDetector {

	// Returns encoding name "JIS", "SJIS", "EUCJIS", "UTF8" .
	public static String detect(final byte[] data) {

		// JISエスケープシーケンスの存在確認
		boolean hasESC = false;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0x1B) {
				hasESC = true;
				break;
			}
		}
		if (hasESC) {
			return "JIS";
		}

		// UTF-8 らしさのチェック
		if (CharsetDetector.isValidUtf8(data)) {
			return "UTF8";
		}

		boolean isAscii = true;
		int i = 0;
		int countEUC = 0;
		// 半角カタカナ
		int countRawSJISKatakana = 0;
		// 全角かな
		int countRawEUCKatakana = 0;
		// IBM外字、NEC外字
		int countSpecialEUC = 0;
		// 三バイト字
		int countDouble = 0;
		while (i < data.length) {
			final int first = data[i] & 0xff;

			if (first < 0x80) {
				++i;
				continue;
			}

			// A lead byte at the very end has no second byte to examine, so the scan stops.
			if (i >= data.length - 1) {
				break;
			}
			final int second = data[i + 1] & 0xff;

			int third = 0;
			// third stays 0 when only two bytes remain, which fails every range test that needs
			// it.
			if (i < data.length - 2) {
				third = data[i + 2] & 0xff;
			}

			// EUC-JISX0213文字分布チェック
			if (first == 0x8f) {
				if ((second == 0xfd || second == 0xfe) && (third == 0xfd || third == 0xfe)) {
					return "EUCJIS";
				}
				// 0x8f a1-fe a1-fe で始まるものがあるか
				if (0xa1 <= second && second <= 0xfe && 0xa1 <= third && third <= 0xfe) {
					++countDouble;
				} else {
					return "SJIS";
				}
			} else if (first == 0x8e) {
				if (0xa1 <= second && second <= 0xdf) {
					++countRawSJISKatakana;
				} else {
					return "SJIS";
				}
			} else {
				// S-Jisチェック
				if (0x81 <= first && first <= 0x9f && ((0x40 <= second && second <= 0x7e) || (0x80 <= second && second <= 0xfc))) {
					return "SJIS";
				}
				// カタカナ
				if (0xa1 <= first && first <= 0xdf) {
					// EUCの全角かな文字（2バイト目も読み飛ばす）
					if ((first == 0xa4 && 0xa1 <= second && second <= 0xf3) || (first == 0xa5 && 0xa1 <= second && second <= 0xf6)) {
						// Pairs in the 0xA4 and 0xA5 rows count 4 each and skip the second byte;
						// this extra ++i plus the one at the loop end move ahead by two.
						countRawEUCKatakana += 4;
						++i;
					} else if (0xe0 <= second && second <= 0xfe) {
						countSpecialEUC += 4;
					} else if (second == 0xfd || second == 0xfe) {
						return "EUCJIS";
					} else if (0xa5 < first) {
						++countEUC;
					}
				}
			}
			isAscii = false;
			++i;
		}

		final int countKanjiTotal = countDouble + countRawSJISKatakana + countRawEUCKatakana + countSpecialEUC;
		final int countTotal = countEUC + countKanjiTotal;

		// EUCJIS is chosen only when the weighted counts exceed half the total. E.g.
		// countKanjiTotal 8 and countEUC 2 gives 80, so EUCJIS, while 2 and 8 gives 20, so SJIS.
		if (isAscii || countTotal == 0 || (countKanjiTotal * 100) / (countTotal) <= 50) {
			return "SJIS";
		} else {
			return "EUCJIS";
		}
	}

	/**
	 * Rejects any byte at or above 0x80 that is not a lead byte in 0xC0-0xFD followed by 1 to 5
	 * continuation bytes in 0x80-0xBF. A sequence cut off by the end of the data stops the scan
	 * and still counts as UTF-8.
	 */
	private static boolean isValidUtf8(final byte[] data) {

		boolean isEof = true;
		for (int i = 0; i < data.length; i++) {
			final int orderedByte = data[i] & 0xFF;

			// 先頭の0ビットを検索する
			if (orderedByte < 0x80) {
				continue;
			}

			// 先頭バイトとして不正な値ならUTF-8ではない
			if (orderedByte < 0xC0 || orderedByte > 0xFD) {
				return false;
			}

			int tail = 0;
			// Sequence length comes from the lead byte's high bits, checked longest first: 0xFC
			// gives 5 trailing bytes, 0xF8 4, 0xF0 3, 0xE0 2 and 0xC0 1, e.g. 0xE3 gives 2.
			if ((orderedByte & 0xFC) == 0xFC) {
				tail = 5;
			} else if ((orderedByte & 0xF8) == 0xF8) {
				tail = 4;
			} else if ((orderedByte & 0xF0) == 0xF0) {
				tail = 3;
			} else if ((orderedByte & 0xE0) == 0xE0) {
				tail = 2;
			} else if ((orderedByte & 0xC0) == 0xC0) {
				tail = 1;
			}

			if (i < data.length - tail) {
				final int[] infos = new int[tail];
				try {
					for (int j = 0; j < infos.length; j++) {
						if (i + j + 1 < data.length) {
							infos[j] = data[i + 1 + j] & 0xFF;
						}
					}
				} catch (final Exception localException) {
					isEof = false;
					break;
				}
				for (int element : infos) {
					if (element < 0x80 || element > 0xBF) {
						return false;
					}
					// Each checked continuation byte advances i, so the outer loop resumes after
					// the sequence.
					++i;
				}
			} else {
				isEof = false;
				break;
			}

			isEof = false;
		}
		// The first multi-byte sequence clears isEof, so the result is true only if at least one
		// was found.
		return !isEof;
	}
}
