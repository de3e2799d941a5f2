/*
 * Tweet count choices whose toString returns the count, so AppPreferences stores "20", "50" or
 * "100" and reads the value back with Integer.parseInt.
 */
package jp.norrato.jigtwi.android.pref;

import jp.norrato.jigtwi.android.R;

public enum TweetCountOption implements LabelledOption {
    COUNT_20(R.string.preference_get_tweet_count_20, "20"),
    COUNT_50(R.string.preference_get_tweet_count_50, "50"),
    COUNT_100(R.string.preference_get_tweet_count_100, "100");

    public static final TweetCountOption DEFAULT = COUNT_100;

    private int labelResId;
    private String value;

    TweetCountOption(final int labelResId, final String value) {
        this.labelResId = labelResId;
        this.value = value;
    }

    @Override
    public final int getLabelResId() {
        return this.labelResId;
    }

    /**
     * Because this differs from the constant name, valueOf cannot read a stored value back, while
     * name() still returns COUNT_100 and the others.
     */
    @Override
    public final String toString() {
        return this.value;
    }
}
