/*
 * A single upload choice, TWITTER, whose label resource is set by a field initializer rather than
 * a constructor.
 */
package jp.norrato.jigtwi.android.pref;

import jp.norrato.jigtwi.android.R;

public enum MediaUploadTarget implements LabelledOption {
    TWITTER;

    public static MediaUploadTarget DEFAULT = TWITTER;

    private int labelResId = R.string.preference_image_upload_media_twitter;

    @Override
    public final int getLabelResId() {
        return this.labelResId;
    }
}
