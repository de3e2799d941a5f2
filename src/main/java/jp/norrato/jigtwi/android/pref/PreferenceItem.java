/*
 * Describes every settings row as an enum constant holding its preferences key, editor type, title
 * resource and a default of the matching kind. Each convenience constructor picks the type from
 * the shape of its arguments and forwards to the seven-argument constructor. That constructor
 * fills the unused defaults with false, 0 or null and derives the on/off labels. loadChoice turns
 * the string stored for a CHOICE row back into one of that row's options, so the string form that
 * is written and the one that is read must agree.
 */
package jp.norrato.jigtwi.android.pref;

import android.content.SharedPreferences;

import jp.norrato.jigtwi.android.R;

/**
 * One row of the settings screen. key names the value in the account's preferences file; the
 * action rows CLEAR_CACHE, API_ECO and RESET store nothing and have a null key. Defaults are the
 * ones a reset and the API eco action write.
 */
public enum PreferenceItem {
    /**
     * An int default selects the INTEGER constructor, so TEXT_SIZE gets 14 as its default while
     * defaultBoolean stays false and defaultChoice stays null.
     */
    TEXT_SIZE("preference_text_size_key",
              R.string.preference_text_size, 14),
    /**
     * Passing an option plus its values() array selects the CHOICE constructor; that array is the
     * set loadChoice matches stored strings against.
     */
    NAME_VIEW("preference_name_view_key",
              R.string.preference_name_view,
              NameDisplayMode.DEFAULT, NameDisplayMode.values()),
    ICON_POSITION("preference_icon_position_key",
                  R.string.preference_icon_position,
                  IconPosition.DEFAULT, IconPosition.values()),
    TWEET_TIME_FORMAT("preference_tweet_time_format_key",
                      R.string.preference_tweet_time_format,
                      TweetTimeFormat.DEFAULT, TweetTimeFormat.values()),
    /**
     * A boolean default selects the BOOLEAN constructor. Key strings are used exactly as written,
     * and some have no _key suffix; renaming one would leave values saved under the old key
     * unread.
     */
    ENABLE_INLINE_IMAGE("preference_enable_inline_image",
                        R.string.preference_enable_inline_image, true),
    /**
     * COLORING and TEXT rows use the three-argument constructor, so their defaults are false, 0
     * and null and they have no choices array.
     */
    COLORING("preference_coloring_key", PreferenceType.COLORING,
             R.string.preference_coloring),
    ENABLE_PICTURE_BACKGROUND("preference_enable_picture_background_key",
                              R.string.preference_enable_picture_background, true),
    BALLOON_TRANSPARENT("preference_balloon_transparent_key",
                        R.string.preference_balloon_transparent,
                        BalloonTransparency.DEFAULT, BalloonTransparency.values()),
    GET_TWEET_COUNT("preference_get_tweet_count_key",
                    R.string.preference_get_tweet_count,
                    TweetCountOption.DEFAULT, TweetCountOption.values()),
    ENABLE_AUTO_NEXT_LOAD("preference_enable_auto_next_load_key",
                          R.string.preference_enable_auto_next_load, false),
    ENABLE_SIMULTANEOUS_REFRESH("preference_enable_simultaneous_refresh_key",
                                R.string.preference_enable_simultaneous_refresh, false),
    SEARCH_LANG("preference_search_lang_key",
                R.string.preference_search_lang,
                SearchLanguage.DEFAULT, SearchLanguage.values()),
    LIST_STATUSES_INCLUDE_RTS("preference_list_statuses_include_rts",
                              R.string.preference_list_statuses_include_rts, true),
    ENABLE_MULTI_REPLY_DOT("preference_enable_multi_reply_dot",
                           R.string.preference_enable_multi_reply_dot, true),
    SENDABLE_BY_ENTER_ACTION("preference_sendable_by_enter_action_key",
                             R.string.preference_sendable_by_enter_action, false),
    ENABLE_AUTO_REFRESH_AFTER_TWEET("preference_enable_auto_refresh_after_tweet_key",
                                    R.string.preference_enable_auto_refresh_after_tweet, false),
    ENABLE_FOOTER("preference_enable_footer_key",
                  R.string.preference_enable_footer, false),
    FOOTER_TEXT("preference_footer_text_key", PreferenceType.TEXT,
                R.string.preference_footer_text),
    VOLUME_KEY_ACTION("preference_volume_key_action",
                      R.string.preference_volume_key_action,
                      VolumeKeyAction.DEFAULT, VolumeKeyAction.values()),
    SCREEN_ORIENTATION_FIX("preference_screen_orientation_fix",
                           R.string.preference_screen_orientation_fix,
                           ScreenOrientation.DEFAULT, ScreenOrientation.values()),
    /** true shows the quit confirm; its "don't ask again" box writes false. */
    HIDE_SHUTDOWN_DIALOG("preference_hide_shutdown_dialog_key",
                         R.string.preference_hide_shutdown_dialog, true),
    TIMELINE_API_LIMIT_TOAST("preference_timeline_api_limit_toast_key",
                             R.string.preference_timeline_api_limit_toast,
                             ApiLimitToast.DEFAULT, ApiLimitToast.values()),
    /**
     * Besides the null key, action rows also get no labels and a null choices array.
     */
    CLEAR_CACHE(null, PreferenceType.CLEAR_CACHE, R.string.preference_clear_cache),
    API_ECO(null, PreferenceType.API_ECO, R.string.preference_api_eco),
    RESET(null, PreferenceType.RESET, R.string.preference_reset);

    public final String key;
    public final PreferenceType type;
    public final int titleResId;
    /** Labels of the on and off values; 0 unless the type is BOOLEAN. */
    public final int trueLabelResId;
    public final int falseLabelResId;
    public final boolean defaultBoolean;
    public final int defaultInt;
    /** Null unless the type is CHOICE; choices holds the values the dialog offers. */
    public final LabelledOption defaultChoice;
    /**
     * Package-private, unlike the other fields; it is null for every type but CHOICE.
     */
    final LabelledOption[] choices;

    PreferenceItem(final String key, final PreferenceType type,
                   final int titleResId, final boolean defaultBoolean,
                   final int defaultInt, final LabelledOption defaultChoice,
                   final LabelledOption[] choices) {
        this.key = key;
        this.type = type;
        this.titleResId = titleResId;
        // Labels are derived from the type rather than passed in, so no convenience constructor
        // has to supply them, and every non-BOOLEAN row gets 0.
        this.trueLabelResId =
            type == PreferenceType.BOOLEAN ? R.string.preference_true : 0;
        this.falseLabelResId =
            type == PreferenceType.BOOLEAN ? R.string.preference_false : 0;
        this.defaultBoolean = defaultBoolean;
        this.defaultInt = defaultInt;
        this.defaultChoice = defaultChoice;
        this.choices = choices;
    }

    /**
     * Used by COLORING, TEXT and the three action rows; the caller supplies the type.
     */
    PreferenceItem(final String key, final PreferenceType type, final int titleResId) {
        this(key, type, titleResId, false, 0, null, null);
    }

    PreferenceItem(final String key, final int titleResId, final boolean defaultBoolean) {
        this(key, PreferenceType.BOOLEAN, titleResId, defaultBoolean, 0, null, null);
    }

    /**
     * Fixes the type to INTEGER; only TEXT_SIZE uses this constructor.
     */
    PreferenceItem(final String key, final int titleResId, final int defaultInt) {
        this(key, PreferenceType.INTEGER, titleResId, false, defaultInt, null, null);
    }

    /**
     * Fixes the type to CHOICE and keeps the caller's array as it is.
     */
    PreferenceItem(final String key, final int titleResId,
                   final LabelledOption defaultChoice, final LabelledOption[] choices) {
        this(key, PreferenceType.CHOICE, titleResId, false, 0, defaultChoice, choices);
    }

    /**
     * The stored choice, matched by toString, the form onPreferenceChanged writes. A missing or
     * unknown value gives defaultChoice.
     */
    public final LabelledOption loadChoice(final SharedPreferences prefs) {
        // Only valid for CHOICE rows, because elsewhere defaultChoice and choices are null and
        // this line throws NullPointerException. A missing key yields the default's own string,
        // which then matches the default in the loop.
        final String value = prefs.getString(key, defaultChoice.toString());
        // A linear scan in declaration order; the first choice whose string equals the stored one
        // wins.
        for (LabelledOption choice : choices) {
            if (choice.toString().equals(value)) {
                return choice;
            }
        }
        // Reached when no option's string equals the stored value, for example text that no
        // current option produces.
        return defaultChoice;
    }
}
