/*
 * Search language choices, each pairing a label resource with a code returned by getLanguageCode.
 * AppPreferences stores the constant name and falls back to ALL.
 */
package jp.norrato.jigtwi.android.pref;

import jp.norrato.jigtwi.android.R;

public enum SearchLanguage implements LabelledOption {
    /**
     * ALL carries a null code, so callers of getLanguageCode must handle null.
     */
    ALL(R.string.preference_search_lang_all, null),
    JAPANESE(R.string.preference_search_lang_japanese, "ja"),
    ENGLISH(R.string.preference_search_lang_english, "en");

    public static SearchLanguage DEFAULT = ALL;

    private int labelResId;
    private String languageCode;

    SearchLanguage(int labelResId, String languageCode) {
        this.labelResId = labelResId;
        this.languageCode = languageCode;
    }

    public final String getLanguageCode() {
        return languageCode;
    }

    @Override
    public final int getLabelResId() {
        return this.labelResId;
    }
}
