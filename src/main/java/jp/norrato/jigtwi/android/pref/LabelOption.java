/*
 * Wraps a bare label resource id as a LabelledOption; unlike the enums, its name() returns null.
 */
package jp.norrato.jigtwi.android.pref;

final class LabelOption implements LabelledOption {
    private int labelResId;

    public LabelOption(final int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public final int getLabelResId() {
        return this.labelResId;
    }

    @Override
    public final String name() {
        return null;
    }
}
