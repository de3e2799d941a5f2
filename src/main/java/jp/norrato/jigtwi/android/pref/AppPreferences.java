/*
 * Holds one process-wide snapshot of the user's settings in static fields; loadSettings fills it
 * from a per-account SharedPreferences file, and the static getters read it. loadSettings first
 * moves any settings still in the default preferences file into the current account's file. It
 * then reads every value, writing a default back for each PreferenceItem-backed key that is
 * missing. resetAccountSettings clears an account's file and can seed it with defaults, and
 * applyTextSize walks a view tree and scales text sizes from the loaded text size. Until
 * loadSettings has run, the getters return Java's field defaults: null, 0 or false.
 */
package jp.norrato.jigtwi.android.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jp.norrato.jigtwi.android.coloring.ColoringTheme;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import jp.norrato.jigtwi.android.view.TextSizeable;

public final class AppPreferences
{
    /**
     * Base text size, which has no getter; only the two-argument applyTextSize reads it.
     * applyTextSize passes it on as dip.
     */
    private static int textSize;
    private static boolean pictureBackground;
    private static BalloonTransparency balloonTransparency;
    private static NameDisplayMode nameDisplay;
    private static IconPosition iconPosition;
    private static TweetTimeFormat tweetTimeFormat;
    private static ApiLimitToast apiLimitToast;
    private static SearchLanguage searchLanguage;
    private static boolean footerEnabled;
    private static String footerText;
    private static boolean listRts;
    private static boolean multiReplyDot;
    private static ColoringTheme coloring;
    /**
     * loadSettings always sets this to TWITTER; it is never read from the settings file.
     */
    private static MediaUploadTarget uploadMedia;
    private static boolean sendableByEnter;
    private static boolean autoNextLoad;
    private static boolean simultaneousRefresh;
    private static boolean inlineImage;
    /**
     * Parsed from the stored TweetCountOption string, for example "50" becomes 50.
     */
    private static int tweetCount;
    private static ScreenOrientation screenOrientation;
    private static boolean hideShutdownDialog;
    private static VolumeKeyAction volumeKeyAction;
    private static boolean autoRefreshAfterTweet;

    public static ApiLimitToast getApiLimitToast()
    {
        return apiLimitToast;
    }

    public static boolean isPictureBackground()
    {
        return pictureBackground;
    }

    public static BalloonTransparency getBalloonTransparency()
    {
        return balloonTransparency;
    }

    public static NameDisplayMode getNameDisplay()
    {
        return nameDisplay;
    }

    public static IconPosition getIconPosition()
    {
        return iconPosition;
    }

    public static TweetTimeFormat getTweetTimeFormat()
    {
        return tweetTimeFormat;
    }

    public static SearchLanguage getSearchLanguage()
    {
        return searchLanguage;
    }

    public static boolean isFooterEnabled()
    {
        return footerEnabled;
    }

    public static String getFooterText()
    {
        return footerText;
    }

    public static boolean isListRts()
    {
        return listRts;
    }

    public static boolean isMultiReplyDot()
    {
        return multiReplyDot;
    }

    public static ColoringTheme getColorScheme()
    {
        return coloring;
    }

    public static MediaUploadTarget getUploadMedia()
    {
        return uploadMedia;
    }

    public static boolean isSendableByEnter()
    {
        return sendableByEnter;
    }

    public static boolean isAutoNextLoad()
    {
        return autoNextLoad;
    }

    public static boolean isSimultaneousRefresh()
    {
        return simultaneousRefresh;
    }

    public static boolean isInlineImage()
    {
        return inlineImage;
    }

    public static int getTweetCount()
    {
        return tweetCount;
    }

    public static ScreenOrientation getScreenOrientation()
    {
        return screenOrientation;
    }

    public static boolean isHideShutdownDialog()
    {
        return hideShutdownDialog;
    }

    public static VolumeKeyAction getVolumeKeyAction()
    {
        return volumeKeyAction;
    }

    public static boolean isAutoRefreshAfterTweet()
    {
        return autoRefreshAfterTweet;
    }

    /**
     * Loads the current account's settings, using the account id in decimal as the file name; for
     * example, id 12345 reads the file "12345".
     */
    public static void loadSettings(final Context context,
                                    final boolean allSettingsApply)
    {
        loadSettings(context,
                     allSettingsApply,
                     Long.toString(Account.getCurrentAccountId(context)));
    }

    /**
     * Reads each setting from the file named preferenceName into the static fields. When
     * allSettingsApply is false, a missing PreferenceItem-backed key gets the fallback given in
     * this method (true for booleans) instead of the PreferenceItem's own default. In either case
     * the missing value is written to the file.
     */
    public static void loadSettings(final Context context,
                                    final boolean allSettingsApply,
                                    final String preferenceName)
    {
        // 各アカウント毎に設定を持つため、
        // 旧来のデフォルト設定をアカウント設定に移します。
        try {
            // A string stored under preference_tweet_time_format_key in the default file marks
            // settings saved before per-account files were used.
            SharedPreferences oldPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

            if(oldPrefs.getString("preference_tweet_time_format_key", null) !=
               null){
                // 前バージョンの設定の存在を検知。
                DebugLog.verbose("preference file is old !!!!");
                // The copy goes to the current account's file, not to preferenceName, whichever
                // file the caller asked to read.
                final Editor newEditor = context.getSharedPreferences(
                    Long.toString(Account.getCurrentAccountId(context)),
                    Context.MODE_PRIVATE).edit();
                final Map<String, ?> prefMap = oldPrefs.getAll();
                // Only Boolean, String and Integer values are copied; any other stored type, such
                // as Long, Float or a string set, is not carried over before the old file is
                // cleared.
                for(String key : prefMap.keySet()){
                    final Object prefObj = prefMap.get(key);
                    if(prefObj != null){
                        if(prefObj instanceof Boolean) {
                            newEditor.putBoolean(key, (Boolean) prefObj);
                        }else if(prefObj instanceof String) {
                            newEditor.putString(key, (String) prefObj);
                        }else if(prefObj instanceof Integer) {
                            newEditor.putInt(key, (Integer) prefObj);
                        }
                    }
                }
                // The copy is committed before the old file is cleared; once it is cleared, the
                // marker key is gone and this block is skipped on later loads.
                newEditor.commit();
                oldPrefs.edit().clear().commit();
            }

        } catch (Exception e) {
            // Migration errors are logged and ignored, so the settings below are still read.
            DebugLog.logException(e);
        }

        final SharedPreferences settings =
            context.getSharedPreferences(preferenceName,
                                         Context.MODE_PRIVATE);

        // One try covers every read. If any read throws, for example valueOf on an unknown stored
        // name or a value of the wrong type, the fields after it keep what they held before, while
        // the fields before it already hold new values.
        try {
            // Defaults to 14, the same base that applyTextSize scales against, so an unscaled view
            // shows this size as is.
            textSize =
                settings.getInt("preference_text_size_key", 14);
            pictureBackground =
                settings.getBoolean("preference_enable_picture_background_key", true);
            // Enum settings are stored by constant name, so renaming a constant makes valueOf
            // throw for a file that still holds the old name.
            balloonTransparency = BalloonTransparency.valueOf(
                settings.getString("preference_balloon_transparent_key",
                BalloonTransparency.TRANSPARENT_NONE.name()));
            nameDisplay = NameDisplayMode.valueOf(
                settings.getString("preference_name_view_key",
                NameDisplayMode.NAME_AND_SCREEN_NAME.name()));
            // readOption returns the stored string, or writes one back if the key is missing. The
            // fallback here is RIGHT, while resetAccountSettings seeds IconPosition.DEFAULT, which
            // is LEFT.
            iconPosition = IconPosition.valueOf(
                readOption(settings, PreferenceItem.ICON_POSITION,
                           IconPosition.RIGHT, allSettingsApply));
            tweetTimeFormat = TweetTimeFormat.valueOf(
                readOption(settings, PreferenceItem.TWEET_TIME_FORMAT,
                           TweetTimeFormat.RELATIVE, allSettingsApply));
            searchLanguage = SearchLanguage.valueOf(
                settings.getString("preference_search_lang_key",
                SearchLanguage.ALL.name()));
            footerEnabled =
                settings.getBoolean("preference_enable_footer_key", false);
            footerText =
                settings.getString("preference_footer_text_key", "");
            listRts =
                settings.getBoolean("preference_list_statuses_include_rts", true);
            multiReplyDot =
                settings.getBoolean("preference_enable_multi_reply_dot", true);
            coloring = ColoringTheme.valueOf(
                settings.getString("preference_coloring_key",
                ColoringTheme.BLUE.name()));
            uploadMedia = MediaUploadTarget.TWITTER;
            sendableByEnter = settings.getBoolean(
                "preference_sendable_by_enter_action_key", false);
            // autoNextLoad, simultaneousRefresh and autoRefreshAfterTweet go through readBoolean,
            // so a missing key is written back to the file during this load.
            autoNextLoad =
                readBoolean(settings, PreferenceItem.ENABLE_AUTO_NEXT_LOAD,
                            allSettingsApply);
            simultaneousRefresh =
                readBoolean(settings, PreferenceItem.ENABLE_SIMULTANEOUS_REFRESH,
                            allSettingsApply);
            inlineImage =
                settings.getBoolean("preference_enable_inline_image", true);
            // TweetCountOption.toString returns the count, so readOption stores and returns a
            // numeric string such as "50". That string must be parsed with parseInt, because
            // valueOf would reject it.
            tweetCount = Integer.parseInt(
                readOption(settings, PreferenceItem.GET_TWEET_COUNT,
                           TweetCountOption.COUNT_50, allSettingsApply));
            screenOrientation = ScreenOrientation.valueOf(
                settings.getString("preference_screen_orientation_fix",
                ScreenOrientation.VARIABLE.name()));
            hideShutdownDialog = settings.getBoolean(
                "preference_hide_shutdown_dialog_key", true);
            volumeKeyAction = VolumeKeyAction.valueOf(
                settings.getString("preference_volume_key_action",
                VolumeKeyAction.NOTHING.name()));
            autoRefreshAfterTweet =
                readBoolean(settings, PreferenceItem.ENABLE_AUTO_REFRESH_AFTER_TWEET,
                            allSettingsApply);
            // Read last, so a failure anywhere earlier in this block leaves it unchanged. The
            // fallback here is ALWAYS, whereas ApiLimitToast.DEFAULT is REMAINING3.
            apiLimitToast = ApiLimitToast.valueOf(
                readOption(settings, PreferenceItem.TIMELINE_API_LIMIT_TOAST,
                           ApiLimitToast.ALWAYS, allSettingsApply));

        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Returns a PreferenceItem boolean and makes sure the key exists in the file afterwards. When
     * allSettingsApply is false and the key is missing, true is written and returned.
     */
    private static boolean readBoolean(final SharedPreferences settings,
                                       final PreferenceItem item,
                                       final boolean allSettingsApply) {
        boolean optVal;
        if (!allSettingsApply && !settings.contains(item.key)) {
            optVal = true;
            writeBoolean(settings, item, optVal);
        } else {
            // This branch is taken when allSettingsApply is true or the key already exists. The
            // key can be missing here only in the first case, and then item.defaultBoolean is
            // returned and persisted.
            optVal = settings.getBoolean(item.key, item.defaultBoolean);

            // 存在をチェックして、無ければ改めて書き込む
            if (!settings.contains(item.key)) {
                writeBoolean(settings, item, optVal);
            }
        }
        return optVal;
    }

    /**
     * Works like readBoolean for options stored as strings. For example, with ICON_POSITION
     * absent, allSettingsApply false and defaultChoice RIGHT, "RIGHT" is written and returned.
     * With allSettingsApply true, the fallback comes from item.defaultChoice instead, and it is
     * likewise written if the key was missing.
     */
    private static String readOption(final SharedPreferences settings,
                                     final PreferenceItem item,
                                     final LabelledOption defaultChoice,
                                     final boolean allSettingsApply) {

        // 設定値は常にtoString()してStringで保存する。
        String optValStr;
        if (!allSettingsApply && !settings.contains(item.key)) {
            optValStr = defaultChoice.toString();
            writeString(settings, item, optValStr);
        } else {
            optValStr = settings.getString(item.key,
                                           item.defaultChoice.toString());

            // 存在をチェックして、無ければ改めて書き込む
            if (!settings.contains(item.key)) {
                writeString(settings, item, optValStr);
            }
        }
        return optValStr;
    }

    /**
     * Each write commits synchronously on its own editor, so one loadSettings call can commit
     * several times when keys are missing.
     */
    private static void writeBoolean(final SharedPreferences settings,
                                     final PreferenceItem item,
                                     final boolean value) {
        final Editor editor = settings.edit();
        editor.putBoolean(item.key, value);
        editor.commit();
    }

    /**
     * Same as writeBoolean, but for a string value.
     */
    private static void writeString(final SharedPreferences settings,
                                    final PreferenceItem item,
                                    final String valueStr) {
        final Editor editor = settings.edit();
        editor.putString(item.key, valueStr);
        editor.commit();
    }

    /**
     * Clears every setting in the file named by the target account id. With updateDefaults, it
     * also resets the volume-key action of each other loaded account to NOTHING. It then seeds the
     * target file with the default icon position, time format and tweet count, plus three
     * PreferenceItem booleans.
     */
    public static void resetAccountSettings(final Context context,
                                            final long target,
                                            final boolean updateDefaults) {
        final SharedPreferences preferences =
            context.getSharedPreferences(Long.toString(target),
                                         Context.MODE_PRIVATE);
        preferences.edit().clear().commit();

        if (updateDefaults) {
            // 他のアカウントの音量キー動作を初期値に戻す
            for (Account account : (List<Account>) Account.loadAccounts(context)) {
                // The target is skipped because its file was just cleared, and loadSettings falls
                // back to NOTHING for a missing volume-key action.
                if (account.getId() != target) {
                    Editor editor = account.getPreferences(context).edit();
                    editor.putString("preference_volume_key_action",
                                     VolumeKeyAction.NOTHING.name());
                    editor.commit();
                }
            }

            // A fresh editor after clear(). Values are stored in the form readOption and
            // readBoolean read back: TweetCountOption.DEFAULT stores "100" through toString, and
            // IconPosition.DEFAULT stores "LEFT". Keys not written here, such as balloon
            // transparency, fall back to the defaults coded in loadSettings.
            final Editor editor = preferences.edit();
            editor.putString(PreferenceItem.ICON_POSITION.key,
                             IconPosition.DEFAULT.toString());
            editor.putString(PreferenceItem.TWEET_TIME_FORMAT.key,
                             TweetTimeFormat.DEFAULT.toString());
            editor.putString(PreferenceItem.GET_TWEET_COUNT.key,
                             TweetCountOption.DEFAULT.toString());
            editor.putBoolean(PreferenceItem.ENABLE_AUTO_NEXT_LOAD.key,
                              PreferenceItem.ENABLE_AUTO_NEXT_LOAD.defaultBoolean);
            editor.putBoolean(PreferenceItem.ENABLE_AUTO_REFRESH_AFTER_TWEET.key,
                              PreferenceItem.ENABLE_AUTO_REFRESH_AFTER_TWEET.defaultBoolean);
            editor.putBoolean(PreferenceItem.ENABLE_SIMULTANEOUS_REFRESH.key,
                              PreferenceItem.ENABLE_SIMULTANEOUS_REFRESH.defaultBoolean);
            editor.commit();
        }
    }

    /**
     * 文字サイズ設定値を反映。
     */
    public static final void applyTextSize(final Context context,
                                           final View view,
                                           int textSize)
    {
        // Only TextSizeable views receive a size. A TextView or LinkClickableTextView may carry a
        // tag that scales the size or leaves it alone, while any other TextSizeable view gets the
        // given size without scaling.
        if(view instanceof TextSizeable){
            if(view instanceof TextView || view instanceof LinkClickableTextView){
            // With no tag, the scale is 0, which leaves textSize as given.
            String indexStr = "0";
            if(view.getTag() != null)
                indexStr = view.getTag().toString();
            // A "fixed" tag returns before any size is set, so nothing below runs for this view.
            if(indexStr.equals("fixed"))
                return;

            // The tag format is "<scale>,max:<n>,min:<n>": max needs a comma after its number, and
            // min must run to the end of the tag. For example, "16,max:20,min:10" gives max 20,
            // min 10 and scale "16".
            int max = -1, min = -1;
            if(indexStr.indexOf("max:") >= 0 ||
               indexStr.indexOf("min:") >= 0){
                final int split  = indexStr.indexOf(",");
                final int maxPos = indexStr.indexOf("max:");
                final int minPos = indexStr.indexOf("min:");
                if(maxPos >= 0){
                    max = Integer.parseInt(
                        indexStr.substring(maxPos + 4, indexStr.indexOf(",", maxPos)));
                }
                if(minPos >= 0){
                    min = Integer.parseInt(
                        indexStr.substring(minPos + 4, indexStr.length()));
                }
                indexStr = indexStr.substring(0, split);
            }
            // The scale part must be an integer; any other text makes parseInt throw here.
            final int index = Integer.parseInt(indexStr);
            if(index != 0){
                // Scales against a base of 14. With textSize 20 and scale 16, 20*16/14 = 22.85,
                // which is truncated to 22 and then capped by max 20 to 20. A scale of 14 keeps
                // the size.
                int displayTextSize = (int)((float) textSize * index / 14f);
                // Max is checked first, so min applies only when the size is not above max. A
                // limit of -1 (absent) or any other value not above 0 is ignored.
                if(max > 0 && displayTextSize > max)
                    displayTextSize = max;
                else if(min > 0 && displayTextSize < min)
                    displayTextSize = min;
                textSize = displayTextSize;
            }
            }
            // The size is passed on with the unit COMPLEX_UNIT_DIP.
            final TextSizeable view2 = (TextSizeable)view;
            view2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // A LinkClickableTextView is also asked to lay out again, so the new size takes
            // effect.
            if(view instanceof LinkClickableTextView){
                ((LinkClickableTextView)view2).requestLayout();
            }
        }
        // Children go through the two-argument overload, so they get the stored textSize, not the
        // textSize passed to this call.
        if(view instanceof ViewGroup){
            for(int index = 0, size = ((ViewGroup)view).getChildCount();
                index < size;
                index++)
            {
                applyTextSize(context,
                              ((ViewGroup)view).getChildAt(index));
            }
        }
    }

    /**
     * 文字サイズ設定値を反映。
     */
    public static final void applyTextSize(final Context context,
                                           final View view)
    {
        // Uses the loaded textSize, so loadSettings should run first; before it does, the value is
        // 0.
        applyTextSize(context, view, textSize);
    }
}
