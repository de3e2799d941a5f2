/*
 * Two icon placement choices, each with a label resource, stored by name. DEFAULT is LEFT, which
 * resetAccountSettings writes.
 */
package jp.norrato.jigtwi.android.pref;

import jp.norrato.jigtwi.android.R;

public enum IconPosition implements LabelledOption {
    LEFT(R.string.preference_icon_position_left),
    RIGHT(R.string.preference_icon_position_right);

    public static IconPosition DEFAULT = LEFT;

    private int labelResId;

    IconPosition(int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public final int getLabelResId() {
        return this.labelResId;
    }
}
