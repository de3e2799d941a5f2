/*
 * Lists the three balloon transparency choices, each tied to a label string resource.
 * AppPreferences stores the chosen constant's name and falls back to TRANSPARENT_NONE, which is
 * also DEFAULT.
 */
package jp.norrato.jigtwi.android.pref;

import jp.norrato.jigtwi.android.R;

public enum BalloonTransparency implements LabelledOption {
    TRANSPARENT_NONE(R.string.preference_balloon_transparent_none),
    TRANSPARENT_25(R.string.preference_balloon_transparent_25),
    TRANSPARENT_50(R.string.preference_balloon_transparent_50);

    public static BalloonTransparency DEFAULT = TRANSPARENT_NONE;

    private int labelResId;

    BalloonTransparency(final int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public final int getLabelResId() {
        return labelResId;
    }
}
