package jp.norrato.jigtwi.android.pref;

/**
 * A choice with a label string resource and a name; enums get name() from Enum.
 */
public interface LabelledOption {
    int getLabelResId();
    String name();
}
