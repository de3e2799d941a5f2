/*
 * Checks the settings screen reached from the main screen's footer menu: each kind of setting is
 * changed through its row's dialog, and the main screen is resumed to see the values take effect.
 * Rows are located by their visible title across the five category groups, and dialog contents by
 * a depth-first search of the dialog's view tree. Because Robolectric only records started
 * activities, each test builds the settings, theme selection and preview screens itself from the
 * recorded intents and hands their results back by hand. Later tests load settings directly
 * through AppPreferences to check defaults, fallbacks, the one-time move of old settings, and how
 * unknown or out-of-range stored values are shown.
 */
package jp.norrato.jigtwi.android.pref;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.coloring.ColoringPreviewActivity;
import jp.norrato.jigtwi.android.coloring.ColoringSelectActivity;
import jp.norrato.jigtwi.android.coloring.ColoringTheme;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageSize;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;

/** The settings screen, opened from the footer menu, and its effect on the main screen. */
public class SettingsJobsTest extends AppTest {

    /** The row whose title is the string titleResId. */
    private static View row(JigtwiPreferenceActivity p, int titleResId) {
        // Titles are compared as resolved strings, so the test follows the current resource text;
        // the first matching row in category order wins.
        String title = p.getString(titleResId);
        for (int cat : new int[] {R.id.preference_cate_show_timeline, R.id.preference_cate_get_timeline,
                R.id.preference_cate_post_tweet, R.id.preference_cate_footer, R.id.preference_cate_others}) {
            ViewGroup g = (ViewGroup) p.findViewById(cat);
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = g.getChildAt(i);
                if (((TextView) r.findViewById(R.id.preference_item_param)).getText().toString().equals(title)) {
                    return r;
                }
            }
        }
        // A missing row fails the test here instead of giving null to the caller.
        throw new AssertionError("no row " + title);
    }

    /**
     * Depth-first, returning the first match in child order, or null when nothing in the tree has
     * that type.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static AlertDialog open(JigtwiPreferenceActivity p, int titleResId) {
        row(p, titleResId).performClick();
        // Assumes the row's click shows a dialog and that it is now the latest one.
        return (AlertDialog) latestDialog();
    }

    private static void choose(JigtwiPreferenceActivity p, int titleResId, int index) {
        // Runs posted work after the click so the choice is stored and the row's value redrawn
        // before the next check.
        shadowOf(open(p, titleResId)).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String value(JigtwiPreferenceActivity p, int titleResId) {
        return ((TextView) row(p, titleResId).findViewById(R.id.preference_item_value)).getText().toString();
    }

    /** Opens the main screen and, from its footer menu, the settings screen. */
    private static JigtwiPreferenceActivity openSettings(ActivityController<TabViewActivity> ctl) throws Exception {
        TabViewActivity a = ctl.get();
        footer(a, R.id.tabview_bottom_menu_button_layout);
        latestDialog().findViewById(R.id.menu_setting_button).performClick();
        // The menu's start request is only recorded, so its intent is taken here and the settings
        // screen is built from it.
        Intent i = shadowOf(a).getNextStartedActivity();
        // The main screen is paused and stopped first, so the later restart goes through the same
        // return path as leaving settings.
        ctl.pause().stop();
        // As Android does for a stopped activity; Robolectric's stop() keeps its window laying out.
        WindowManagerGlobal.getInstance().setStoppedState(a.getActivityToken(), true);
        return Robolectric.buildActivity(JigtwiPreferenceActivity.class, i).setup().get();
    }

    /** A setting of each kind changed; back on the main screen text size, names, orientation, volume keys and footer follow. */
    @Test
    public void k2EachKindChangedAndAppliedOnReturn() throws Exception {
        ActivityController<TabViewActivity> ctl = openMain();
        TabViewActivity a = ctl.get();
        JigtwiPreferenceActivity p = openSettings(ctl);

        AlertDialog d = open(p, R.string.preference_text_size);
        // Progress 10 is meant to read back as size 18, as asserted below.
        find(d.getWindow().getDecorView(), SeekBar.class).setProgress(18 - 8);
        ok(d);
        choose(p, R.string.preference_name_view, NameDisplayMode.SCREEN_NAME.ordinal());
        // Index 0 turns the footer on, which the count at the end of this test depends on.
        choose(p, R.string.preference_enable_footer, 0);
        d = open(p, R.string.preference_footer_text);
        find(d.getWindow().getDecorView(), EditText.class).setText("#footer");
        ok(d);
        choose(p, R.string.preference_screen_orientation_fix, ScreenOrientation.PORTRAIT.ordinal());
        choose(p, R.string.preference_volume_key_action, VolumeKeyAction.ACCOUNT_CHANGE.ordinal());
        assertEquals("18", value(p, R.string.preference_text_size));
        assertEquals("#footer", value(p, R.string.preference_footer_text));
        p.findViewById(R.id.preference_back_button).performClick();
        // Back finishes the settings screen, after which the main screen is restarted to apply the
        // stored values.
        assertTrue(p.isFinishing());

        ctl.restart().start().resume();
        settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        TweetTimeline home = (TweetTimeline) a.getTab(1001, TabType.HOME);
        // Row 1 is used below, so at least two rows must be loaded.
        waitFor(() -> home.getAdapter() != null && home.getAdapter().getCount() > 1);
        View r = home.getAdapter().getView(1, null, new FrameLayout(a));
        // The size the row's text view draws with (it has no getter).
        Field size = LinkClickableTextView.class.getDeclaredField("textSize");
        size.setAccessible(true);
        assertEquals(18, size.getInt(r.findViewById(R.id.balloon)));
        assertEquals(NameDisplayMode.SCREEN_NAME, AppPreferences.getNameDisplay());
        // True means the main screen handled volume down itself instead of passing it on, as the
        // account-change action requires.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        // the new tweet counts the footer " #footer" (sent with it: ComposeRulesTest)
        footer(a, R.id.tabview_bottom_new_button_layout);
        // An empty draft already shows the eight characters of " #footer" taken off the remaining
        // count.
        assertEquals("132", ((TextView) latestDialog().findViewById(R.id.tweet_sending_characters_remaining_text_view)).getText().toString());
    }

    private static void yes(JigtwiPreferenceActivity p, int titleResId) {
        row(p, titleResId).performClick();
        // Each of these rows asks for confirmation; YES carries out its action.
        press(latestDialog(), DialogButton.YES);
    }

    /** Clear cache empties the home timeline and its stored copy and the icon caches; API eco and reset rewrite the values. */
    @Test
    public void clearCacheApiEcoAndReset() throws Exception {
        Account me = signIn(1001);
        ActivityController<TabViewActivity> ctl = Robolectric.buildActivity(TabViewActivity.class).setup();
        TabViewActivity a = ctl.get();
        TweetTimeline home = (TweetTimeline) a.getTab(1001, TabType.HOME);
        String icon = me.getProfileImageUrl();
        // Waits for both the timeline and the own icon's bytes, so the clear has something to
        // remove in each place.
        waitFor(() -> home.getAdapter().getCount() > 1 && ImageCache.getImageBytes(a, icon) != null);
        JigtwiPreferenceActivity p = openSettings(ctl);
        // Ensures the stored copy is non-empty beforehand, so the zero checked after clearing
        // means something.
        assertTrue(TimelineElement.getCacheCount(a) > 0);
        yes(p, R.string.preference_clear_cache);
        waitFor(() -> home.getAdapter().getCount() == 0);
        assertEquals(0, TimelineElement.getCacheCount(a));
        // Neither lookup may find the icon after clearing.
        assertNull(ImageCache.getImageCache(a, icon, ImageSize.ICON, false));
        assertNull(ImageCache.getImageBytes(a, icon));

        choose(p, R.string.preference_get_tweet_count, TweetCountOption.COUNT_20.ordinal());
        choose(p, R.string.preference_enable_auto_next_load, 0);
        // API eco overwrites both values just set, giving 100 tweets and auto next load off.
        yes(p, R.string.preference_api_eco);
        assertEquals(p.getString(TweetCountOption.COUNT_100.getLabelResId()), value(p, R.string.preference_get_tweet_count));
        assertEquals(p.getString(R.string.preference_false), value(p, R.string.preference_enable_auto_next_load));

        choose(p, R.string.preference_name_view, NameDisplayMode.NAME.ordinal());
        choose(p, R.string.preference_icon_position, IconPosition.RIGHT.ordinal());
        // Reset returns both to their defaults, undoing the two choices just made.
        yes(p, R.string.preference_reset);
        assertEquals(p.getString(NameDisplayMode.NAME_AND_SCREEN_NAME.getLabelResId()), value(p, R.string.preference_name_view));
        assertEquals(p.getString(IconPosition.LEFT.getLabelResId()), value(p, R.string.preference_icon_position));

        p.findViewById(R.id.preference_back_button).performClick();
        ctl.restart().start().resume();
        // The rewritten values must reach AppPreferences once the main screen resumes.
        assertEquals(100, AppPreferences.getTweetCount());
        assertFalse(AppPreferences.isAutoNextLoad());
        assertEquals(IconPosition.LEFT, AppPreferences.getIconPosition());
    }

    /** The theme grid shows the host's previews; the preview's yes returns the ordinal, stored and applied on return. */
    @Test
    public void k3ThemeChosenFromPreviewStoredAndApplied() throws Exception {
        ActivityController<TabViewActivity> ctl = openMain();
        TabViewActivity a = ctl.get();
        JigtwiPreferenceActivity p = openSettings(ctl);
        row(p, R.string.preference_coloring).performClick();
        // The theme row starts the selection screen for a result; the test builds it from that
        // recorded intent.
        Intent select = shadowOf(p).getNextStartedActivityForResult().intent;
        ColoringSelectActivity s = Robolectric.buildActivity(ColoringSelectActivity.class, select).setup().get();
        GridView grid = (GridView) s.findViewById(R.id.coloring_select_grid);
        // The grid becomes visible only after its previews load.
        waitFor(() -> grid.getVisibility() == View.VISIBLE);
        int red = ColoringTheme.RED.ordinal();
        View cell = grid.getAdapter().getView(red, null, grid);
        Drawable thumb = ((ImageView) cell.findViewById(R.id.preference_coloring_theme_grid_item_img)).getDrawable();
        // Thumbnails are 96 pixels wide, full previews 240.
        assertEquals(96, ((BitmapDrawable) thumb).getBitmap().getWidth());

        // Two previews opened before either download starts each show their own theme.
        int green = ColoringTheme.GREEN.ordinal();
        grid.performItemClick(grid.getAdapter().getView(green, null, grid), green, green);
        Intent greenPreview = shadowOf(s).getNextStartedActivityForResult().intent;
        CountDownLatch downloads = new CountDownLatch(1);
        // The serial executor runs tasks one at a time, so this latch-blocked task holds back
        // every AsyncTask queued after it until the countdown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { downloads.await(); } catch (InterruptedException e) { }
        });
        ColoringPreviewActivity g = Robolectric.buildActivity(ColoringPreviewActivity.class, greenPreview).setup().get();
        grid.performItemClick(cell, red, red);
        Intent preview = shadowOf(s).getNextStartedActivityForResult().intent;
        ColoringPreviewActivity v = Robolectric.buildActivity(ColoringPreviewActivity.class, preview).setup().get();
        // Releases the held queue once both previews exist.
        downloads.countDown();
        ImageView image = (ImageView) v.findViewById(R.id.dialog_coloring_preview_img);
        ImageView greenImage = (ImageView) g.findViewById(R.id.dialog_coloring_preview_img);
        waitFor(() -> image.getVisibility() == View.VISIBLE && greenImage.getVisibility() == View.VISIBLE);
        assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Different top-left pixels show each preview drew its own theme and not the other one's.
        assertNotEquals(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0),
                ((BitmapDrawable) greenImage.getDrawable()).getBitmap().getPixel(0, 0));
        // Leaving a preview with BACK chooses nothing.
        g.onBackPressed();
        // Returns the preview's result to the selection screen by hand; it must stay open.
        shadowOf(s).receiveResult(greenPreview, shadowOf(g).getResultCode(), null);
        assertFalse(s.isFinishing());
        v.findViewById(R.id.dialog_coloring_preview_yes).performClick();
        // YES gives the chosen theme's ordinal as the result code, and the selection screen
        // finishes and stores the theme by name.
        assertEquals(red, shadowOf(v).getResultCode());
        shadowOf(s).receiveResult(preview, red, null);
        assertTrue(s.isFinishing());
        assertEquals("RED", p.prefs.getString(PreferenceItem.COLORING.key, null));

        // Back on settings the returned theme shows a dialog; after NO and 100 ms of posted work
        // the settings screen has finished by itself.
        shadowOf(p).receiveResult(select, Activity.RESULT_OK, null);
        press(latestDialog(), DialogButton.NO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(p.isFinishing());
        ctl.restart().start().resume();
        // On return the main screen's background takes the red theme's color.
        assertEquals(a.getColor(R.color.coloring_red),
                ((ColorDrawable) a.findViewById(R.id.tabview).getBackground()).getColor());
    }

    /** First-run load writes the items' defaults; a later load of an empty file its fallbacks; old settings move once. */
    @Test
    public void defaultsFallbacksAndOldSettingsMoved() throws Exception {
        signIn(1001);
        Context c = context();
        // The true argument writes each item's default; the second load reads them back from the
        // file.
        AppPreferences.loadSettings(c, true);
        AppPreferences.loadSettings(c, false);
        assertEquals(IconPosition.LEFT, AppPreferences.getIconPosition());
        assertEquals(TweetTimeFormat.TWITTER, AppPreferences.getTweetTimeFormat());
        assertEquals(100, AppPreferences.getTweetCount());
        assertFalse(AppPreferences.isAutoNextLoad());
        assertEquals(ApiLimitToast.REMAINING3, AppPreferences.getApiLimitToast());
        assertEquals(NameDisplayMode.NAME_AND_SCREEN_NAME, AppPreferences.getNameDisplay());
        assertEquals(ColoringTheme.BLUE, AppPreferences.getColorScheme());
        assertTrue(AppPreferences.isHideShutdownDialog());
        assertFalse(AppPreferences.isFooterEnabled());

        // Loading for the name "999", whose file nothing has written, gives the fallbacks, which
        // differ from the first-run defaults above.
        AppPreferences.loadSettings(c, false, "999");
        assertEquals(IconPosition.RIGHT, AppPreferences.getIconPosition());
        assertEquals(TweetTimeFormat.RELATIVE, AppPreferences.getTweetTimeFormat());
        assertEquals(50, AppPreferences.getTweetCount());
        assertTrue(AppPreferences.isAutoNextLoad());
        assertEquals(ApiLimitToast.ALWAYS, AppPreferences.getApiLimitToast());

        SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(c);
        // Values in the default shared preferences are taken into the settings on the next load
        // and then removed, so they move only once.
        old.edit().putString(PreferenceItem.TWEET_TIME_FORMAT.key, "ABSOLUTE")
                .putBoolean(PreferenceItem.ENABLE_FOOTER.key, true).commit();
        AppPreferences.loadSettings(c, false);
        assertEquals(TweetTimeFormat.ABSOLUTE, AppPreferences.getTweetTimeFormat());
        assertTrue(AppPreferences.isFooterEnabled());
        assertTrue(old.getAll().isEmpty());
    }

    /** Every item has its row; a stored choice reads back as written, an unknown one shows the default, a size out of range starts the slider at its end. */
    @Test
    public void storedChoiceReadsBackAndBadValues() throws Exception {
        signIn(1001);
        // The settings are read from a preferences file named after the account.
        SharedPreferences prefs = context().getSharedPreferences("1001", Context.MODE_PRIVATE);
        // A choice is stored as its enum name and read back as the matching count.
        prefs.edit().putString(PreferenceItem.GET_TWEET_COUNT.key, TweetCountOption.COUNT_20.toString()).commit();
        AppPreferences.loadSettings(context(), false);
        assertEquals(20, AppPreferences.getTweetCount());

        // Both values are out of range: a language the options do not contain and a text size
        // above the slider's end.
        prefs.edit().putString(PreferenceItem.SEARCH_LANG.key, "KLINGON").putInt(PreferenceItem.TEXT_SIZE.key, 99).commit();
        JigtwiPreferenceActivity p = Robolectric.buildActivity(JigtwiPreferenceActivity.class).setup().get();
        // Every item must have a row, or row() fails the test.
        for (PreferenceItem item : PreferenceItem.values()) {
            row(p, item.titleResId);
        }
        assertEquals(p.getString(SearchLanguage.ALL.getLabelResId()), value(p, R.string.preference_search_lang));
        AlertDialog d = open(p, R.string.preference_text_size);
        // A stored size above the range starts the slider at its last step, MAX_TEXT_SIZE minus
        // MIN_TEXT_SIZE.
        assertEquals(PreferenceDialog.MAX_TEXT_SIZE - PreferenceDialog.MIN_TEXT_SIZE,
                find(d.getWindow().getDecorView(), SeekBar.class).getProgress());
        ok(d);
        // Confirming writes the clamped size back to the file in place of 99.
        assertEquals(PreferenceDialog.MAX_TEXT_SIZE, prefs.getInt(PreferenceItem.TEXT_SIZE.key, 0));
    }
}
