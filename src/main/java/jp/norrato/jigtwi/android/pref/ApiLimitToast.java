/*
 * Lists the three API-limit toast choices, each pairing a label string resource with a number
 * returned by getLimit. AppPreferences stores the chosen constant's name and restores it with
 * valueOf.
 */
package jp.norrato.jigtwi.android.pref;

import jp.norrato.jigtwi.android.R;

public enum ApiLimitToast implements LabelledOption {
    NONE(R.string.preference_timeline_api_limit_toast_none, 0),
    REMAINING3(R.string.preference_timeline_api_limit_toast_remaining_3, 3),
    ALWAYS(R.string.preference_timeline_api_limit_toast_always, 15);

    public static ApiLimitToast DEFAULT = REMAINING3;

    private int labelResId;
    private int limit;

    ApiLimitToast(final int labelResId, final int limit) {
        this.labelResId = labelResId;
        this.limit = limit;
    }

    public final int getLimit() {
        return this.limit;
    }

    @Override
    public final int getLabelResId() {
        return this.labelResId;
    }
}
