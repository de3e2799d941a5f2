/*
 * Tests the About dialog and the version check as they run inside TabViewActivity. Each test opens
 * the activity through openMain and waits for the automatic check to finish. The check writes a
 * record, which the tests read back through VersionCheckTask.loadVersionRecords, and they then
 * press dialog buttons found by their DialogButton tag. testMode makes the app debuggable and
 * signed so that the check is offered a newer version, and releaseMode undoes the flag after every
 * test. Tests that change the record save it with VersionStore and then pause and resume the
 * activity, which starts the next automatic check.
 */
package jp.norrato.jigtwi.android.version;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.view.DialogButton;

/** About and the update checks against the version host (stand-in). */
public class VersionJobsTest extends AppTest {

    /**
     * One hour in milliseconds, used to put the stored previous check time 5 or 7 hours in the
     * past.
     */
    private static final long HOUR = 3600000L;

    /** Debug builds are in test mode and read app_version_test_10913.txt, which offers 1.9.14. */
    private static void testMode() {
        // The OR sets only the debuggable bit and keeps the other application flags.
        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // An installed app is signed; Robolectric's package has no signature.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
    }

    @After
    public void releaseMode() {
        // This runs after every test so that one test's testMode cannot leave later tests in debug
        // mode; the AND with the complement clears that one bit.
        context().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static View button(Dialog d, DialogButton tag) {
        // Dialog buttons carry their DialogButton's toString as the view tag, so null means the
        // dialog has no such button.
        return d.getWindow().getDecorView().findViewWithTag(tag.toString());
    }

    private static Dialog about(TabViewActivity a) {
        // Opens the bottom menu from the footer, and the About entry then replaces it as the
        // latest dialog.
        footer(a, R.id.tabview_bottom_menu_button_layout);
        latestDialog().findViewById(R.id.menu_about_jigtwi_button).performClick();
        return latestDialog();
    }

    private static VersionInfo record() {
        // Only the first stored record is read; it holds the state, the version code and the
        // previous check time.
        return VersionCheckTask.loadVersionRecords(context())[0];
    }

    /** About names the version and opens the licence and terms, the inquiry the FAQ; both checks find the installed version current. */
    @Test
    public void k4AboutPagesAndChecksWhenUpToDate() throws Exception {
        TabViewActivity a = openMain().get();
        // A previous time above zero means the start-up check has finished, so the missing Later
        // button shows that no update was offered.
        waitFor(() -> record().getPreviousTime() > 0);
        assertNull(button(latestDialog(), DialogButton.UPDATE_LATER));

        Dialog about = about(a);
        assertTrue(message(about).contains("1.9.13"));
        press(about, DialogButton.LICENSE);
        assertEquals("http://app.example/sp/license.html", shadowOf(a).getNextStartedActivity().getDataString());
        press(about, DialogButton.JIGTWI_TERMS);
        assertEquals("http://docs.company.example/app/terms.html", shadowOf(a).getNextStartedActivity().getDataString());
        footer(a, R.id.tabview_bottom_menu_button_layout);
        // The FAQ link is the first child of the links group in the reference dialog.
        latestDialog().findViewById(R.id.menu_reference_button).performClick();
        ((ViewGroup) latestDialog().findViewById(R.id.dialog_app_links)).getChildAt(0).performClick();
        assertEquals("http://app.example/sp/faq.html", shadowOf(a).getNextStartedActivity().getDataString());
        press(about(a), DialogButton.JIGTWI_VER_CHECK);
        // The manual check ends in a dialog whose whole message is the latest-version string.
        waitFor(() -> a.getString(R.string.dialog_latest_versin).equals(message(latestDialog())));
    }

    /** A newer version: the automatic and the manual check offer it; "skip" and "later" are stored. */
    @Test
    public void newerVersionOfferedLaterAndSkipStored() throws Exception {
        testMode();
        TabViewActivity a = openMain().get();
        // The start-up check offers the newer version; that dialog is kept as auto and answered
        // later.
        waitFor(() -> button(latestDialog(), DialogButton.UPDATE_LATER) != null);
        Dialog auto = latestDialog();
        assertTrue(message(auto).contains("1.9.14"));

        press(about(a), DialogButton.JIGTWI_VER_CHECK);
        // This waits for a dialog other than auto, so Skip is pressed on the manual check's own
        // offer.
        waitFor(() -> latestDialog() != auto && button(latestDialog(), DialogButton.UPDATE_SKIP) != null);
        press(latestDialog(), DialogButton.UPDATE_SKIP);
        // Skip stores state 2 together with the offered version code 10914; Later below stores
        // state 1.
        assertEquals(2, record().getState());
        assertEquals(10914, record().getVersionCode());

        press(auto, DialogButton.UPDATE_LATER);
        assertEquals(1, record().getState());
        press(about(a), DialogButton.JIGTWI_VER_UP);
        assertEquals("market://details?id=jp.norrato.jigtwi.android",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** The automatic check on resume runs at most every 6 hours and stays silent for a skipped version. */
    @Test
    public void automaticCheckGates() throws Exception {
        testMode();
        ActivityController<TabViewActivity> ctl = openMain();
        waitFor(() -> button(latestDialog(), DialogButton.UPDATE_LATER) != null);
        press(latestDialog(), DialogButton.UPDATE_SKIP);

        VersionInfo r = record();
        // 7 hours is past the 6-hour gap, so resuming runs a check, which refreshes the time to
        // within the last hour; the unchanged latest dialog shows it stayed silent for the skipped
        // version.
        r.setPreviousTime(System.currentTimeMillis() - 7 * HOUR);
        VersionStore.save(new VersionInfo[] {r}, context());
        Dialog before = latestDialog();
        ctl.pause().resume();
        waitFor(() -> record().getPreviousTime() > System.currentTimeMillis() - HOUR);
        assertSame(before, latestDialog());

        r = record();
        // State 1 with a check 5 hours ago is inside the gap, so no check runs; settle lets
        // pending work finish before the assertion.
        r.setState(1);
        r.setPreviousTime(System.currentTimeMillis() - 5 * HOUR);
        VersionStore.save(new VersionInfo[] {r}, context());
        ctl.pause().resume();
        settle();
        assertSame(before, latestDialog());

        // The same state at 7 hours lets the check run again, and it offers the version in a new
        // dialog.
        r.setPreviousTime(System.currentTimeMillis() - 7 * HOUR);
        VersionStore.save(new VersionInfo[] {r}, context());
        ctl.pause().resume();
        waitFor(() -> latestDialog() != before && button(latestDialog(), DialogButton.UPDATE_LATER) != null);
    }
}
