package jp.norrato.jigtwi.android.version;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.view.DialogButton;

/** K4: About and the update checks against the version host (stand-in). */
public class VersionJobsTest extends AppTest {

    private static final long HOUR = 3600000L;

    /** Debug builds are in test mode and read app_version_test_10913.txt, which offers 1.9.14. */
    private static void testMode() {
        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // An installed app is signed; Robolectric's package has no signature.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
    }

    @After
    public void releaseMode() {
        context().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static ActivityController<TabViewActivity> start() throws Exception {
        signIn(1001);
        ActivityController<TabViewActivity> ctl = Robolectric.buildActivity(TabViewActivity.class).setup();
        settle();
        return ctl;
    }

    private static View button(Dialog d, DialogButton tag) {
        return d.getWindow().getDecorView().findViewWithTag(tag.toString());
    }

    private static String message(Dialog d) {
        TextView t = (TextView) d.findViewById(R.id.dialog_app_message);
        return t == null ? "" : t.getText().toString();
    }

    private static Dialog about(TabViewActivity a) {
        a.findViewById(R.id.tabview_bottom_menu_button_layout).findViewById(R.id.tabview_bottom_button_base).performClick();
        latestDialog().findViewById(R.id.menu_about_jigtwi_button).performClick();
        return latestDialog();
    }

    private static VersionInfo record() {
        return VersionCheckTask.loadVersionRecords(context())[0];
    }

    /** About names the version and opens the licence; both checks find the installed version current. */
    @Test
    public void aboutAndChecksWhenUpToDate() throws Exception {
        TabViewActivity a = start().get();
        waitFor(() -> record().getPreviousTime() > 0);
        assertNull(button(latestDialog(), DialogButton.UPDATE_LATER));

        Dialog about = about(a);
        assertTrue(message(about).contains("1.9.13"));
        button(about, DialogButton.LICENSE).performClick();
        assertEquals("http://app.example/sp/license.html", shadowOf(a).getNextStartedActivity().getDataString());
        button(about(a), DialogButton.JIGTWI_VER_CHECK).performClick();
        waitFor(() -> a.getString(R.string.dialog_latest_versin).equals(message(latestDialog())));
    }

    /** A newer version: the automatic and the manual check offer it; "skip" and "later" are stored. */
    @Test
    public void newerVersionOfferedLaterAndSkipStored() throws Exception {
        testMode();
        TabViewActivity a = start().get();
        waitFor(() -> button(latestDialog(), DialogButton.UPDATE_LATER) != null);
        Dialog auto = latestDialog();
        assertTrue(message(auto).contains("1.9.14"));

        button(about(a), DialogButton.JIGTWI_VER_CHECK).performClick();
        waitFor(() -> latestDialog() != auto && button(latestDialog(), DialogButton.UPDATE_SKIP) != null);
        button(latestDialog(), DialogButton.UPDATE_SKIP).performClick();
        assertEquals(2, record().getState());
        assertEquals(10914, record().getVersionCode());

        button(auto, DialogButton.UPDATE_LATER).performClick();
        assertEquals(1, record().getState());
        button(about(a), DialogButton.JIGTWI_VER_UP).performClick();
        assertEquals("market://details?id=jp.norrato.jigtwi.android",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** The automatic check on resume runs at most every 6 hours and stays silent for a skipped version. */
    @Test
    public void automaticCheckGates() throws Exception {
        testMode();
        ActivityController<TabViewActivity> ctl = start();
        waitFor(() -> button(latestDialog(), DialogButton.UPDATE_LATER) != null);
        button(latestDialog(), DialogButton.UPDATE_SKIP).performClick();

        VersionInfo r = record();
        r.setPreviousTime(System.currentTimeMillis() - 7 * HOUR);
        VersionStore.save(new VersionInfo[] {r}, context());
        Dialog before = latestDialog();
        ctl.pause().resume();
        waitFor(() -> record().getPreviousTime() > System.currentTimeMillis() - HOUR);
        assertSame(before, latestDialog());

        r = record();
        r.setState(1);
        r.setPreviousTime(System.currentTimeMillis() - 5 * HOUR);
        VersionStore.save(new VersionInfo[] {r}, context());
        ctl.pause().resume();
        settle();
        assertSame(before, latestDialog());

        r.setPreviousTime(System.currentTimeMillis() - 7 * HOUR);
        VersionStore.save(new VersionInfo[] {r}, context());
        ctl.pause().resume();
        waitFor(() -> latestDialog() != before && button(latestDialog(), DialogButton.UPDATE_LATER) != null);
    }
}
