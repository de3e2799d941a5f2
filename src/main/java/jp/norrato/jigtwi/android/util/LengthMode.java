package jp.norrato.jigtwi.android.util;

/**
 * How TextUtil counts the length of a text.
 */
public final class LengthMode {
    /** Tweet length as twitter-text counts it, links at the short URL length. */
    public static final int TWEET = 0;
    public static final int REPLY = 1;
    public static final int DIRECT_MESSAGE = 2;
    /** Plain character count, links at full length. */
    public static final int CHARACTERS = 3;
    public static final int UTF8_BYTES = 4;

    public static final int DEFAULT = TWEET;
    public static final int PLAIN = CHARACTERS;
    public static final int WITH_SHORT_URL = DIRECT_MESSAGE;
}
