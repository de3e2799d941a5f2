package jp.norrato.jigtwi.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.KeyedCache;
import stubs.server.TwitterStandIn;

/**
 * Base of the app's tests: the Twitter stand-in runs in its seed state, the app's process-wide
 * state is fresh, and helpers sign a seed user in and wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshApp() throws Exception {
        TwitterStandIn.startOnce();
        TwitterStandIn.reset();
        // Robolectric keeps static fields between tests; the database file is new for each test.
        setStatic(DatabaseHelper.class, "instance", null);
        // the mute rules cached per account came from the old database
        setStatic(MuteEntry.class, "cache", new KeyedCache());
        Account.setCurrentAccountIndex(0);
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

    /** Runs the main looper, letting background tasks post back, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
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

    /** Lets queued and background work settle for a moment. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
