/*
 * Enumerates named keys for tweet dialog text, type, reply target, picture file, and tab.
 */
package jp.norrato.jigtwi.android;

public enum ExtraKey {
    TWEET_SENDING_DIALOG_TEXT,
    TWEET_SENDING_DIALOG_TYPE,
    TWEET_SENDING_DIALOG_IN_REPLY_TO,
    PICTURE_TEMP_FILE_NAME,
    TAB_POSITION
}
