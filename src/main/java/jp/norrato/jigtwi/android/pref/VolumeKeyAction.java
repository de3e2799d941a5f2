/*
 * Two volume-key choices, each with a label resource and stored by name. resetAccountSettings
 * writes NOTHING into every other account when updateDefaults is set.
 */
package jp.norrato.jigtwi.android.pref;

import jp.norrato.jigtwi.android.R;

public enum VolumeKeyAction implements LabelledOption {
    NOTHING(R.string.preference_volume_key_action_nothing),
    ACCOUNT_CHANGE(R.string.preference_volume_key_action_account_change);

    public static VolumeKeyAction DEFAULT = NOTHING;

    private int labelResId;

    VolumeKeyAction(final int labelResId) {
        this.labelResId = labelResId;
    }

    @Override
    public final int getLabelResId() {
        return labelResId;
    }
}
