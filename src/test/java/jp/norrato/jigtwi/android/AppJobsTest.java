/*
 * Exercises jobs run from the main tab screen with Robolectric: the footer menu, ad visibility,
 * the quit confirmation, the install-referrer broadcast, analytics sessions and crash reports,
 * help, the mobile-site link and the periodic configuration fetch. Each test opens the main screen
 * through openMain, acts through keys, footer buttons and dialogs, and reads results from views,
 * shared preferences, FlurryAgent's recorded calls, files and TwitterStandIn. k9 changes
 * process-wide state, the debuggable flag and the default uncaught exception handler, and puts
 * both back in finally; k6 switches the resource qualifiers to landscape.
 */
package jp.norrato.jigtwi.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.co.galterix.android.BaseAdManager;
import jp.norrato.jigtwi.android.view.DialogButton;
import stubs.server.TwitterStandIn;

/** Run from the main screen: footer menu, ads, quit, install referrer, analytics, help. */
public class AppJobsTest extends AppTest {

    /**
     * Taps the footer's menu button and casts the dialog shown last, which must be the menu.
     */
    private static MenuDialog openMenu(TabViewActivity a) {
        footer(a, R.id.tabview_bottom_menu_button_layout);
        return (MenuDialog) latestDialog();
    }

    /** MENU opens the menu and closes it; the menu button opens it. Its items are tried by the jobs they start. */
    @Test
    public void k1FooterMenuFromKeyAndButton() throws Exception {
        TabViewActivity a = openMain().get();
        // MENU sent to the activity opens the menu; the same key sent to the menu dialog closes
        // it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        MenuDialog menu = (MenuDialog) latestDialog();
        assertTrue(menu.isShowing());
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(menu.isShowing());
        assertTrue(openMenu(a).isShowing());
    }

    /** The ad shows in portrait for an unpaid user; the tweet dialog, the keyboard and landscape hide it. */
    @Test
    public void k6AdShownInPortraitHiddenByDialogKeyboardAndLandscape() throws Exception {
        ActivityController<TabViewActivity> ctl = openMain();
        TabViewActivity a = ctl.get();
        View ad = a.findViewById(R.id.tabview_ad_layout);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("AD", ((TextView) a.findViewById(R.id.publisherAdView)).getText().toString());

        // Opening the tweet dialog hides the ad; dismissing it and letting queued work run shows
        // it again.
        footer(a, R.id.tabview_bottom_new_button_layout);
        Dialog tweet = latestDialog();
        assertEquals(View.GONE, ad.getVisibility());
        tweet.dismiss();
        settle();
        assertEquals(View.VISIBLE, ad.getVisibility());

        // The keyboard (adjustResize) takes the lower part of the window.
        View content = a.findViewById(android.R.id.content);
        // Bottom padding of half the content height plays the shrink adjustResize makes; removing
        // it brings the ad back.
        content.setPadding(0, 0, 0, content.getHeight() / 2);
        settle();
        assertEquals(View.GONE, ad.getVisibility());
        content.setPadding(0, 0, 0, 0);
        settle();
        assertEquals(View.VISIBLE, ad.getVisibility());

        // Switching to landscape and passing the new configuration to the controller hides the ad
        // with no dialog or keyboard open.
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange(context().getResources().getConfiguration());
        settle();
        assertEquals(View.GONE, ad.getVisibility());
    }

    /** Quitting asks first; with "don't ask again" ticked the next quit needs no answer. */
    @Test
    public void k7QuitAsksUntilDontAskAgainTicked() throws Exception {
        TabViewActivity a = openMain().get();
        // The shutdown button and the Back key both ask before quitting; CANCEL keeps the activity
        // running.
        openMenu(a).findViewById(R.id.menu_shutdown_button).performClick();
        press(latestDialog(), DialogButton.CANCEL);
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog confirm = latestDialog();
        ((CheckBox) confirm.findViewById(R.id.hide_dialog_checkbox)).setChecked(true);
        // YES with the box ticked finishes the activity and keeps the choice for later quits.
        press(confirm, DialogButton.YES);
        assertTrue(a.isFinishing());

        // A new activity reads that choice: Back finishes it at once, and the latest dialog is
        // still the old confirm, so no new dialog was shown.
        TabViewActivity b = Robolectric.buildActivity(TabViewActivity.class).setup().get();
        settle();
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
        assertSame(confirm, latestDialog());
    }

    /** Play's install-referrer broadcast reaches the galterix code, which stores the conversion. */
    @Test
    public void k8InstallReferrerStoresConversion() throws Exception {
        // The broadcast targets the app's own package; the _xuid and _xroute values are read back
        // through a new BaseAdManager, so they were stored rather than held by the receiver.
        context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context().getPackageName())
                .putExtra("referrer", "utm_source=x&_xuid=u42&_xroute=r7"));
        settle();
        BaseAdManager m = new BaseAdManager(context());
        assertEquals("u42", m.getXuid());
        assertEquals("r7", m.getXroute());
    }

    /** Sessions and events reach the analytics stand-in; in debug mode a crash is written and sent at the next start. */
    @Test
    public void k9AnalyticsEventsAndCrashReport() throws Exception {
        // clear resets FlurryAgent's recorded sessions and events so the counts below belong to
        // this test alone.
        FlurryAgent.clear();
        ActivityController<TabViewActivity> ctl = openMain();
        TabViewActivity a = ctl.get();
        assertEquals(1, FlurryAgent.getOpenSessions());
        footer(a, R.id.tabview_bottom_new_button_layout);
        Dialog t = latestDialog();
        ((EditText) t.findViewById(R.id.tweet_sending_edit_text)).setText("counted");
        t.findViewById(R.id.tweet_sending_send_button).performClick();
        // Sending a tweet records SEND_TWEET, and the first recorded parameters carry a time key;
        // stopping the screen closes the one session setup opened.
        waitFor(() -> FlurryAgent.getEvents().contains("SEND_TWEET"));
        assertTrue(FlurryAgent.getEventParameters(0).containsKey("time"));
        ctl.pause().stop();
        assertEquals(0, FlurryAgent.getOpenSessions());

        // FLAG_DEBUGGABLE puts the app in debug mode for the crash check; the flag and the default
        // handler are restored in finally since both outlive this test.
        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // An installed app is signed (here not with the maker's key); Robolectric's package has no signature.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // This setup installs the handler that the crashing thread reaches; join makes sure
            // the handler has run before the file is checked.
            Robolectric.buildActivity(TabViewActivity.class).setup();
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("stand-in crash");
            });
            crash.start();
            crash.join();
            // The crash is only written to crash_report at first; the next setup sends exactly one
            // report naming the exception and deletes the file.
            assertTrue(context().getFileStreamPath("crash_report").exists());
            assertTrue(TwitterStandIn.crashReports().isEmpty());
            Robolectric.buildActivity(TabViewActivity.class).setup();
            List<String> reports = TwitterStandIn.crashReports();
            assertEquals(1, reports.size());
            assertTrue(reports.get(0).contains("IllegalStateException: stand-in crash"));
            assertFalse(context().getFileStreamPath("crash_report").exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            context().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    /** Help shows its toast; the mobile-site link opens the browser; help/configuration is fetched on resume at most every 6 hours. */
    @Test
    public void k10HelpMobileSiteAndConfigurationFetch() throws Exception {
        ActivityController<TabViewActivity> ctl = openMain();
        TabViewActivity a = ctl.get();
        a.findViewById(R.id.tabview_twitbird).performClick();
        assertEquals("ヘルプは未実装です", ShadowToast.getTextOfLatestToast());

        // The mobile-site link is on the account list, so the menu's account entry opens that
        // screen, and the first clickable span in the message is tapped directly.
        openMenu(a).findViewById(R.id.menu_account_button).performClick();
        SelectAccountActivity s = Robolectric.buildActivity(SelectAccountActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        TextView link = (TextView) s.findViewById(R.id.select_acccount_message_2);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        Intent browser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://mobile.twitter.com/", browser.getDataString());

        // tco_pref holds the fetched configuration with its fetch time; the fetch made on opening
        // sets characters_reserved_per_media to 24.
        SharedPreferences tco = context().getSharedPreferences("tco_pref", Context.MODE_PRIVATE);
        waitFor(() -> tco.getInt("characters_reserved_per_media", 0) == 24);
        // Editor.clear is applied before the puts at commit, so only last_modified remains, 5
        // hours (18,000,000 ms) back; the resume fetches nothing and the cleared key stays absent.
        tco.edit().clear().putLong("last_modified", System.currentTimeMillis() - 5 * 3600000L).commit();
        ctl.pause().resume();
        settle();
        assertFalse(tco.contains("characters_reserved_per_media"));
        // At 7 hours back (25,200,000 ms, past the 21,600,000 ms of 6 hours) the resume fetches
        // again and the key returns to 24.
        tco.edit().putLong("last_modified", System.currentTimeMillis() - 7 * 3600000L).commit();
        ctl.pause().resume();
        waitFor(() -> tco.getInt("characters_reserved_per_media", 0) == 24);
    }
}
