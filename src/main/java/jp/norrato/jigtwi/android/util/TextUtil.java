/*
 * Holds independent string helpers: length counting for the composer's modes, number formatting,
 * list-name and phone-number checks, line splitting, and Base64 decryption. The only shared state
 * is the key that decryptString loads on first use and keeps in a static field.
 */
package jp.norrato.jigtwi.android.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import com.twitter.Validator;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.twitter.ShortUrlConfig;

public final class TextUtil {
    /**
     * Null until the first decryptString call, then reused for every later call.
     */
    private static SecretKey secretKey = null;

    /**
     * Replaces literal, non-overlapping matches from left to right, so "aaa" with "aa" replaced by
     * "b" gives "ba". before must be non-empty, because an empty one is found at the same offset
     * on every pass.
     */
    public static String replaceAllOccurrences(String str, String before, String after) {
        StringBuilder buffer = new StringBuilder();
        int offset = 0;
        for (;;) {
            int index = str.indexOf(before, offset);
            if (index < 0) break;
            buffer.append(str.substring(offset, index));
            buffer.append(after);
            offset = index + before.length();
        }
        buffer.append(str.substring(offset));
        return buffer.toString();
    }

    /**
     * Returns length minus the counted size. Tweet, reply and direct-message modes use
     * tweetLength, and the other modes count chars or UTF-8 bytes. Example: a limit of 140 and the
     * message "あ" give 139 in CHARACTERS and 137 in UTF8_BYTES. Any other mode, or an encoding
     * failure, yields 0.
     */
    public static int remainingCount(Context context, String message, int length, int mode) {
        if (message == null) message = "";
        int value = 0;
        if (mode == LengthMode.TWEET || mode == LengthMode.REPLY || mode == LengthMode.DIRECT_MESSAGE) {
            value = length - tweetLength(context, message);
        } else if (mode == LengthMode.CHARACTERS) {
            value = length - message.length();
        } else if (mode == LengthMode.UTF8_BYTES) {
            try {
                value = length - message.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                DebugLog.logException(e);
            }
        }
        return value;
    }

    /**
     * Tweet length of the message, with every http link counted as the configured short URL
     * length, and every https link as the https one.
     */
    private static int tweetLength(Context context, String message) {
        Validator validator = new Validator();
        validator.setShortUrlLength(ShortUrlConfig.getShortUrlLength(context));
        validator.setShortUrlLengthHttps(ShortUrlConfig.getShortUrlLengthHttps(context));
        return validator.getTweetLength(message);
    }

    /**
     * Counts the same way as remainingCount but does not subtract from a limit; unknown modes give
     * 0.
     */
    public static int countLength(Context context, String message, int mode) {
        if (message == null) message = "";
        int length = 0;
        if (mode == LengthMode.TWEET || mode == LengthMode.REPLY || mode == LengthMode.DIRECT_MESSAGE) {
            length = tweetLength(context, message);
        } else if (mode == LengthMode.CHARACTERS) {
            length = message.length();
        } else if (mode == LengthMode.UTF8_BYTES) {
            try {
                length = message.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                DebugLog.logException(e);
            }
        }
        return length;
    }

    /**
     * Only a leading ASCII space counts as indentation, and null and empty strings also return
     * false.
     */
    public static boolean isNotIndented(String str) {
        if (str == null) return false;
        if (str.length() == 0) return false;
        if (" ".equals(str.substring(0, 1))) return false;
        return true;
    }

    /**
     * Groups digits in threes from the right. Example: 1234567 starts with "567", adds "234" at
     * start 1, stops when start would be -2, then prepends "1" to give "1,234,567". For 123456 the
     * loop stops at start 0 and the result is "123,456".
     */
    public static String formatThousands(int number) {
        String str = String.valueOf(number);
        if (str.length() < 4) return str;
        String str2 = str.substring(str.length() - 3, str.length());
        int end = str.length() - 3;
        for (;;) {
            int start = end - 3;
            if (start <= 0) break;
            str2 = str.substring(start, end) + "," + str2;
            end = start;
        }
        str2 = str.substring(0, end) + "," + str2;
        return str2;
    }

    /**
     * Returns an error message, or null when the name is acceptable. The placeholder 'a' lets an
     * empty name pass the digit test and reach the no-text error, and listName must be non-null.
     */
    public static String validateListName(String listName, Context context) {
        char chr;
        if (listName.length() != 0) {
            chr = listName.charAt(0);
        } else {
            chr = 'a';
        }
        if (chr >= '0' && chr <= '9') {
            return context.getString(R.string.dialog_message_error_list_name_number);
        } else if (listName.length() == 0) {
            return context.getString(R.string.dialog_message_error_list_name_no_text);
        } else {
            if (listName.indexOf("\n") >= 0 || listName.indexOf("\r") >= 0) {
                return context.getString(R.string.dialog_message_error_list_name_indention);
            }
            return null;
        }
    }

    /**
     * Keeps ASCII digits, turns full-width digits into their ASCII value, skips brackets, hyphens
     * and minus signs in either width, and stops at the first other character, such as a space.
     * Example: "(012)345-6789" gives "0123456789", and any result that is not 10 or 11 digits long
     * becomes null.
     */
    public static String normalizePhoneNumber(String strNumber) {
        String normalizedNumber = "";
        String num;
        int len = strNumber.length();
        char chr;
        for (int i=0; i<len; i++) {
            chr = strNumber.charAt(i);
            num = String.valueOf(chr);
            if (chr >= '0' && chr <= '9') {
                normalizedNumber += num;
            } else if (chr >= '０' && chr <= '９') {
                normalizedNumber += chr - '０';
            } else if (chr == '(' || chr == ')' || chr == '-' || chr == '（' || chr == '）' || chr == '－' || chr == '−') {
            } else {
                break;
            }
        }
        if (normalizedNumber.length() != 10 && normalizedNumber.length() != 11)
            return null;
        return normalizedNumber;
    }

    /**
     * Unlike normalizePhoneNumber, this counts digits of both widths across the whole string and
     * ignores every other character. So "12 34567890" passes here but normalizes to null.
     */
    public static boolean isValidPhoneLength(String strNumber) {
        int digitCount = 0;
        char chr;
        for (int i=0; i<strNumber.length(); i++) {
            chr = strNumber.charAt(i);
            if (chr >= '0' && chr <= '9' ||
                    chr >= '０' && chr <= '９') {
                digitCount++;
            }
        }
        return digitCount == 10 || digitCount == 11;
    }

    /**
     * Clears the given list, refills it and returns it. CRLF becomes LF, each piece keeps its
     * trailing newline, and the text after the last newline is always added. Example: "a\r\nb\n"
     * gives "a\n", "b\n" and "".
     */
    public static List splitLines(List lines, String set) {
        String _set = set.replace("\r\n", "\n");

        lines.clear();
        if (_set.indexOf("\n") == -1) {
            lines.add(_set);
            return lines;
        }
        int before = 0;
        for (;;) {
            int now = _set.indexOf("\n", before);
            if (now == -1) {
                lines.add(_set.substring(before));
                break;
            }
            lines.add(_set.substring(before, now + 1));
            before = now + 1;
        }
        return lines;
    }

    /**
     * Returns a new String instance with the same characters, or null for null.
     */
    public static String copyString(String str) {
        if (str == null) return null;
        return new String(str.toCharArray());
    }

    /**
     * On the first call the key is built from the embedded Base64 text via Base64Decoder and
     * ObjectStore.deserialize. The input is Base64-decoded, decrypted with DES in ECB mode with
     * PKCS5 padding, and turned into a String using the platform default charset. Any failure is
     * logged and gives null.
     */
    public static String decryptString(String str) {
        if (secretKey == null) {
            secretKey = (SecretKey) ObjectStore.deserialize(Base64Decoder.decode(
                    "rO0ABXNyAB9qYXZheC5jcnlwdG8uc3BlYy5TZWNyZXRLZXlTcGVjW0cLZuIwYU0CAANMAAlhbGdvcml0aG10ABJMamF2YS9sYW5nL1N0cmluZztMAAZmb3JtYXRxAH4AAVsAA2tleXQAAltCeHB0AANERVN0AANSQVd1cgACW0Ks8xf4BghU4AIAAHhwAAAACG7vJg16zgeJ"));
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] cipherText = Base64Decoder.decode(str);
            byte[] plainText = cipher.doFinal(cipherText);
            return new String(plainText);
        } catch (Exception e) {
            DebugLog.logException(e);
            return null;
        }
    }
}
