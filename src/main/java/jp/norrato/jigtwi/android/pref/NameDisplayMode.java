/*
 * Lists four name-display choices, each with a label resource. AppPreferences stores the constant
 * name under preference_name_view_key and falls back to NAME_AND_SCREEN_NAME, matching DEFAULT.
 */
package jp.norrato.jigtwi.android.pref;

import jp.norrato.jigtwi.android.R;

public enum NameDisplayMode implements LabelledOption {
    SCREEN_NAME(R.string.preference_name_view_screen_name),
    NAME(R.string.preference_name_view_name),
    SCREEN_NAME_AND_NAME(R.string.preference_name_view_screen_name_and_name),
    NAME_AND_SCREEN_NAME(R.string.preference_name_view_name_and_screen_name);

    public static NameDisplayMode DEFAULT = NAME_AND_SCREEN_NAME;

    private int labelResId;

    NameDisplayMode(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public final int getLabelResId() {
        return this.labelResId;
    }
}
