/*
 * Three time format choices, each with a label resource and stored by name through readOption.
 * DEFAULT is TWITTER, which resetAccountSettings seeds.
 */
package jp.norrato.jigtwi.android.pref;

import jp.norrato.jigtwi.android.R;

public enum TweetTimeFormat implements LabelledOption {
    TWITTER(R.string.preference_tweet_time_format_twitter),
    RELATIVE(R.string.preference_tweet_time_format_relative),
    ABSOLUTE(R.string.preference_tweet_time_format_absolute);

    public static TweetTimeFormat DEFAULT = TWITTER;

    private int labelResId;

    TweetTimeFormat(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public final int getLabelResId() {
        return this.labelResId;
    }
}
