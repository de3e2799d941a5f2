/*
 * Two orientation choices, each with a label resource. AppPreferences stores the name under
 * preference_screen_orientation_fix and falls back to VARIABLE.
 */
package jp.norrato.jigtwi.android.pref;

import jp.norrato.jigtwi.android.R;

public enum ScreenOrientation implements LabelledOption {
    VARIABLE(R.string.preference_screen_orientation_fix_variable),
    PORTRAIT(R.string.preference_screen_orientation_fix_portrait);

    public static ScreenOrientation DEFAULT = VARIABLE;

    private int labelResId;

    ScreenOrientation(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public final int getLabelResId() {
        return this.labelResId;
    }
}
