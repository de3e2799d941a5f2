package jp.norrato.jigtwi.android.pref;

/**
 * How a settings row stores its value and which editor its click opens. CLEAR_CACHE, API_ECO and
 * RESET are actions with a confirm; they store nothing themselves.
 */
public enum PreferenceType {
    CHOICE,
    BOOLEAN,
    INTEGER,
    COLORING,
    TEXT,
    CLEAR_CACHE,
    API_ECO,
    RESET;
}
