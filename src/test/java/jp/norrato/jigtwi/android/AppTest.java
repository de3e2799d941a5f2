package jp.norrato.jigtwi.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadManager;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.profile.ProfileCache;
import jp.norrato.jigtwi.android.timeline.TweetText;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.timeline.TweetTextSpan;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.KeyedCache;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import stubs.server.TwitterStandIn;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Base of the app's tests: the Twitter stand-in runs in its seed state, the app's process-wide
 * state is fresh, and helpers sign a seed user in and wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The main screens the test opened. */
    private final List<TabViewActivity> screens = new ArrayList<>();

    @Before
    public void freshApp() throws Exception {
        TwitterStandIn.startOnce();
        TwitterStandIn.reset();
        // Robolectric keeps static fields between tests; the database file is new for each test.
        setStatic(DatabaseHelper.class, "instance", null);
        // opened here on this test's files, before a late task of the last test could open it on its own
        DatabaseHelper.getInstance(context());
        // the mute rules cached per account came from the old database
        setStatic(MuteEntry.class, "cache", new KeyedCache());
        Account.setCurrentAccountIndex(0);
        // the other process-wide caches, as a new process has them (an earlier test may end with
        // downloads in flight, a sub menu open or profiles cached)
        ImageCache.clearCache();
        setStatic(ImageDownloadManager.class, "activeCount", 0);
        setStatic(ImageDownloadManager.class, "waitingQueue", new LinkedList<>());
        ProfileCache.clearAll();
        SubMenuDialog.clearShown();
        ((Application) context()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) {
                if (a instanceof TabViewActivity) {
                    screens.add((TabViewActivity) a);
                }
            }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /**
     * Closes the user streams of the main screens the test left open (twitter4j would connect them
     * again) and lets the test's background tasks end: else they would go on loading and saving in
     * the next test, whose database the app's singleton then opens.
     */
    @After
    public void closeStreams() throws Exception {
        // the stand-in ends the open streams first, so closing them does not wait for a keep-alive line
        TwitterStandIn.reset();
        for (TabViewActivity a : screens) {
            for (Account account : Account.loadAccounts(context())) {
                if (a.getTab(account.getId(), TabType.HOME) instanceof TweetTimeline) {
                    ((TweetTimeline) a.getTab(account.getId(), TabType.HOME)).cancelRefresh(false);
                }
            }
        }
        settle();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores a seed user as an account the way sign-in does (the stand-in takes "<id>-..." access
     * tokens as that user) and makes it the current one.
     */
    protected static Account signIn(long userId) throws Exception {
        Account account = new Account();
        account.setApiKeyId(1);
        account.setAccessToken(userId + "-token");
        account.setAccessTokenSecret("secret");
        account.initTwitter(context());
        account.initTwitterNoRetweets(context());
        account.refresh();
        account.saveAccount(context());
        Account.setCurrentAccountIndex(Account.loadAccounts(context()).size() - 1);
        Account.saveCurrentAccountIndex(context());
        return account;
    }

    /** Signs standin_user in and opens the main screen, letting its start settle. */
    protected static ActivityController<TabViewActivity> openMain() throws Exception {
        signIn(1001);
        ActivityController<TabViewActivity> c = Robolectric.buildActivity(TabViewActivity.class).setup();
        settle();
        return c;
    }

    /**
     * Runs the main looper, letting background tasks post back, until the condition holds. The
     * limit only matters when a test fails; it is generous for slow machines.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Lets queued and background work settle: runs the main looper until the app's AsyncTasks have
     * finished and posted back (at most 5 s, for tasks that wait on something), so that what did
     * not happen can be checked.
     */
    protected static void settle() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 5000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the item at the position in the sub menu on top. */
    protected static void pick(int position) throws Exception {
        ListView list = (ListView) latestDialog().findViewById(R.id.submenu_submenu_list_view);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Picks the item with this label in the sub menu on top. */
    protected static void pick(String label) throws Exception {
        ListView list = (ListView) latestDialog().findViewById(R.id.submenu_submenu_list_view);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String l = ((SubMenuItem) list.getAdapter().getItem(i)).getLabel();
            if (l.equals(label)) {
                pick(i);
                return;
            }
            seen.append(l).append(" | ");
        }
        fail("no item '" + label + "' in " + seen);
    }

    /** Taps a footer button of the main screen (new tweet, menu, reload, up, down). */
    protected static void footer(TabViewActivity a, int layoutId) {
        a.findViewById(layoutId).findViewById(R.id.tabview_bottom_button_base).performClick();
    }

    /** Presses a button of the app dialog on top (confirm, error, notice) and lets what it starts settle. */
    protected static void press(DialogButton button) throws Exception {
        assertTrue(latestDialog().isShowing());
        press(latestDialog(), button);
        settle();
    }

    /** Presses the button tagged with the DialogButton in the dialog. */
    protected static void press(Dialog d, DialogButton button) {
        View b = d.getWindow().getDecorView().findViewWithTag(button.toString());
        assertNotNull(button + " on " + d, b);
        b.performClick();
    }

    /** The message of an app dialog, "" if it has none. */
    protected static String message(Dialog d) {
        TextView t = (TextView) d.findViewById(R.id.dialog_app_message);
        return t == null ? "" : t.getText().toString();
    }

    /** Waits for an app dialog with a message on top (those background tasks open included); returns the message. */
    protected static String awaitMessage() throws Exception {
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && !message(latestDialog()).isEmpty());
        return message(latestDialog());
    }

    /** A Twitter client acting as a seed user on the stand-in. */
    protected static Twitter twitterOf(long userId) {
        return new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey("k").setOAuthConsumerSecret("s")
                .setOAuthAccessToken(userId + "-token").setOAuthAccessTokenSecret("s").build()).getInstance();
    }

    /** Taps the first link (an @name, #tag, URL or number) starting with the text where the view laid it out. */
    @SuppressWarnings("unchecked")
    protected static boolean tapLink(LinkClickableTextView v, String start) throws Exception {
        Field f = LinkClickableTextView.class.getDeclaredField("items");
        f.setAccessible(true);
        for (TweetText t : (List<TweetText>) f.get(v)) {
            if (t.getEntityType() != null && t.getText().startsWith(start) && !t.getSpans().isEmpty()) {
                Rect r = ((TweetTextSpan) t.getSpans().get(0)).bounds;
                long now = SystemClock.uptimeMillis();
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, r.exactCenterX(), r.exactCenterY(), 0));
                }
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** A JPEG picture in MediaStore, as the camera leaves it in the given row or (null) the gallery in a new one. */
    protected static Uri picture(Uri row) throws Exception {
        if (row == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "picture.jpg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            row = context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        try (OutputStream out = context().getContentResolver().openOutputStream(row)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return row;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
