/*
 * Drives the account jobs end to end through Robolectric activity controllers. Each test signs
 * accounts in with signIn, builds the screens the app would start, takes each started intent with
 * nextStarted and feeds it to the next screen by hand. Browser callbacks reach
 * SelectAccountActivity either when it is built or through newIntent, and the stored accounts are
 * checked through Account.loadAccounts and countAccounts. The helpers at the end hold the steps
 * the tests repeat: the footer menu, the account list, adding an account, bringing the tab screen
 * back and waiting for started intents. Started intents are consumed in the order the app starts
 * screens, so each nextStarted call must match the screen expected next.
 */
package jp.norrato.jigtwi.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.view.DialogButton;
import stubs.server.TwitterStandIn;

/**
 * Accounts: sign-in, adding, switching and removing accounts, and the first run, from
 * the screens a user taps, against the stand-in. The test plays the browser (AppStart.browser)
 * and Android's task handling (singleTask SelectAccountActivity and TabViewActivity get the new
 * intent, as the manifest says).
 */
public class AccountJobsTest extends AppTest {

    /**
     * First sign-in from an empty store: the callback alone makes SelectAccountActivity store
     * exactly one account, finish itself and start the tab screen marked as a first run.
     */
    @Test
    public void a1FirstSignInOpensTabsWithFollowOffer() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        // AppStart.browser turns the authorize URL that the login button started into the callback
        // intent the browser would return.
        Intent callback = AppStart.browser(nextStarted().getDataString());
        SelectAccountActivity select = Robolectric.buildActivity(SelectAccountActivity.class, callback).setup().get();

        List<Account> accounts = Account.loadAccounts(context());
        assertEquals(1, accounts.size());
        assertEquals("standin_user", accounts.get(0).getScreenName());
        assertTrue(accounts.get(0).getAccessToken().startsWith("1001-"));
        assertTrue(select.isFinishing());
        // The tab screen intent carries isFirst=true, the same extra a5 passes by hand to reach
        // the follow offer.
        Intent tabsIntent = nextStarted();
        assertTrue(tabsIntent.getBooleanExtra("isFirst", false));
        TabViewActivity tabs = Robolectric.buildActivity(TabViewActivity.class, tabsIntent).setup().get();
        waitFor(() -> AppStart.dialogTexts().contains("Follow @example_account"));
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void a2AddSecondAccountFromList() throws Exception {
        // Adding from the list: after the callback the store holds two accounts, the list hands
        // the tab screen an intent and finishes, and the added account is current.
        signIn(1001);
        ActivityController<TabViewActivity> tabs = Robolectric.buildActivity(TabViewActivity.class).setup();
        ActivityController<SelectAccountActivity> select = openAccountList(tabs);
        addAccount(select, "alice");

        assertEquals(2, Account.countAccounts(context(), null));
        // The intent the list starts is delivered to the stopped tab screen before the checks, as
        // Android does for a singleTask screen.
        reenter(tabs, nextStarted());
        assertTrue(select.get().isFinishing());
        assertEquals("alice", tabs.get().currentAccount.getScreenName());
    }

    @Test
    public void a3SwitchAccountFromListAndWithVolumeKeys() throws Exception {
        // Each account gets a distinct post, so the text on screen shows whose timeline is loaded
        // and that the other account's rows are gone.
        signIn(1002);
        signIn(1001);
        TwitterStandIn.postAs("example_account", "news for alice");
        TwitterStandIn.postAs("carol", "news for standin_user");
        ActivityController<TabViewActivity> tabs = Robolectric.buildActivity(TabViewActivity.class).setup();
        waitFor(() -> AppStart.visibleTexts(tabs.get()).contains("news for standin_user"));
        ActivityController<SelectAccountActivity> select = openAccountList(tabs);
        // Tapping the left part of the first list row switches to that row's account, which is
        // alice here.
        select.get().findViewById(R.id.select_account_item_1).findViewById(R.id.select_account_item_left).performClick();
        // Advances the main looper by 60 ms so that work posted with a short delay, such as the
        // switch, runs before the next started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        reenter(tabs, nextStarted());
        assertEquals("alice", tabs.get().currentAccount.getScreenName());
        waitFor(() -> AppStart.visibleTexts(tabs.get()).contains("news for alice"));
        assertFalse(AppStart.visibleTexts(tabs.get()).contains("news for standin_user"));

        // Volume down alone must not switch: the volume key action is not yet ACCOUNT_CHANGE, so
        // after the same 60 ms idle the account is still alice.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        tabs.get().dispatchKeyEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals("alice", tabs.get().currentAccount.getScreenName());
        // the setting, as the settings screen stores it for the current account
        tabs.get().currentAccount.getPreferences(context()).edit()
                .putString("preference_volume_key_action", "ACCOUNT_CHANGE").commit();
        // Pause and resume so the activity picks up the setting just written; the key is then
        // consumed and switches back to standin_user, whose timeline replaces alice's.
        tabs.pause().resume();
        assertTrue(tabs.get().dispatchKeyEvent(down));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals("standin_user", tabs.get().currentAccount.getScreenName());
        waitFor(() -> AppStart.visibleTexts(tabs.get()).contains("news for standin_user"));
        assertFalse(AppStart.visibleTexts(tabs.get()).contains("news for alice"));
    }

    @Test
    public void a4LogOutFromMenuThenFromListLeadsToLogin() throws Exception {
        // Two sign-outs: from the footer menu while another account remains, the app opens the
        // account list; from the list with the last account, the list finishes, the login screen
        // starts, and the tab screen finishes when restarted.
        signIn(1002);
        signIn(1001);
        ActivityController<TabViewActivity> tabs = Robolectric.buildActivity(TabViewActivity.class).setup();
        footerMenu(tabs.get(), R.id.menu_logout_button);
        assertTrue(AppStart.dialogTexts().contains("Sign out @standin_user?"));
        press(latestDialog(), DialogButton.YES);
        assertEquals(1, Account.countAccounts(context(), null));

        // with an account left, the menu opens the account list
        Intent listIntent = nextStarted();
        assertEquals(SelectAccountActivity.class.getName(), listIntent.getComponent().getClassName());
        // The list covers the tab screen, so the tab controller is paused and stopped before the
        // list is built, the order Android keeps.
        tabs.pause().stop();
        SelectAccountActivity select = Robolectric.buildActivity(SelectAccountActivity.class, listIntent).setup().get();
        // The delete control of the first row asks before signing out; YES removes the last
        // account.
        select.findViewById(R.id.select_account_item_1).findViewById(R.id.select_account_item_delete).performClick();
        assertTrue(AppStart.dialogTexts().contains("Sign out @alice?"));
        press(latestDialog(), DialogButton.YES);

        assertEquals(0, Account.countAccounts(context(), null));
        assertTrue(select.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        // With no account left, bringing the tab screen back makes it finish.
        tabs.restart();
        assertTrue(tabs.get().isFinishing());
    }

    @Test
    public void protectedAccountMovedUpByADeleteShowsItsLock() throws Exception {
        // A row reused for another account must refresh its lock icon: the first row shows no
        // lock, and after its account is deleted the protected account Carol takes that row with
        // its lock visible.
        signIn(1002);
        signIn(1004);
        SelectAccountActivity select = Robolectric.buildActivity(SelectAccountActivity.class).setup().get();
        View first = select.findViewById(R.id.select_account_item_1);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.select_account_item_locked_icon).getVisibility());
        first.findViewById(R.id.select_account_item_delete).performClick();
        press(latestDialog(), DialogButton.YES);
        // The row is looked up again after the delete and checked by its name and lock.
        first = select.findViewById(R.id.select_account_item_1);
        assertEquals("Carol", ((TextView) first.findViewById(R.id.select_account_item_name_text)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.select_account_item_locked_icon).getVisibility());
    }

    @Test
    public void a5FirstRunFollowsAppAccountThenGuidesToNewTweet() throws Exception {
        // First run, with the tab screen started by hand with isFirst: YES on the follow offer
        // makes the account follow example_account on the server, checked through showFriendship,
        // and OK on the confirmation brings up the new-tweet guide.
        Account me = signIn(1001);
        Robolectric.buildActivity(TabViewActivity.class,
                new Intent(context(), TabViewActivity.class).putExtra("isFirst", true)).setup();
        waitFor(() -> AppStart.dialogTexts().contains("Follow @example_account"));
        press(latestDialog(), DialogButton.YES);
        waitFor(() -> AppStart.dialogTexts().contains("You now follow @example_account."));
        assertTrue(me.getTwitter().showFriendship("standin_user", "example_account").isSourceFollowingTarget());
        press(latestDialog(), DialogButton.OK);
        assertTrue(AppStart.dialogTexts().contains("Tap this button to write a new tweet."));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void addingTheSameOrASixthAccountIsRefused() throws Exception {
        // Two refusals: a callback for an account already stored shows a notice and leaves the
        // list open; with five accounts stored, the add button shows the limit notice and opens no
        // browser.
        signIn(1001);
        signIn(1002);
        ActivityController<SelectAccountActivity> select = Robolectric.buildActivity(SelectAccountActivity.class).setup();
        addAccount(select, "alice");
        assertTrue(AppStart.dialogTexts().contains("This account has already been added."));
        assertFalse(select.get().isFinishing());

        signIn(1003);
        signIn(1004);
        signIn(1005);
        select.get().findViewById(R.id.select_account_add_button).performClick();
        assertTrue(AppStart.dialogTexts().contains("You can add at most 5 accounts."));
        // settle lets queued work run, so the null next-started intent also shows that the browser
        // was not opened later.
        settle();
        assertNull(shadowOf((Application) context()).getNextStartedActivity());
        assertEquals(5, Account.countAccounts(context(), null));
    }

    @Test
    public void callbackWithoutOrWithWrongVerifierAddsNoAccount() throws Exception {
        signIn(1001);
        ActivityController<SelectAccountActivity> select = Robolectric.buildActivity(SelectAccountActivity.class).setup();
        // Waits for the list's prefetched authorize URL so the add tap starts the browser at once.
        waitFor(() -> select.get().authUrl != null);
        select.get().findViewById(R.id.select_account_add_button).performClick();
        // The screen_name parameter is appended so that AppStart.browser signs in as that user.
        String callback = AppStart.browser(nextStarted().getDataString() + "&screen_name=alice").getDataString();

        // The first regex drops the verifier together with its leading &, the second keeps the
        // parameter and replaces its value with 000000; neither callback may add an account,
        // finish the list or start a screen.
        select.newIntent(view(callback.replaceAll("&oauth_verifier=[^&]*", "")));
        select.newIntent(view(callback.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=000000")));
        assertEquals(1, Account.countAccounts(context(), null));
        assertFalse(select.get().isFinishing());
        assertNull(shadowOf((Application) context()).getNextStartedActivity());
        // the same request token with its verifier still signs in
        select.newIntent(view(callback));
        assertEquals(2, Account.countAccounts(context(), null));
    }

    @Test
    public void cancelledSignInThenBackClosesScreensAndSignInStillWorks() throws Exception {
        // A denied callback adds nothing; Back finishes the list, the tab screen it started
        // finishes on creation, and a second sign-in from the same login screen still succeeds.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        // the user cancels on the authorize page, and Twitter sends the browser back with denied=
        String token = Uri.parse(nextStarted().getDataString()).getQueryParameter("oauth_token");
        // The callback carries denied= with the request token and no verifier, as sent when the
        // user cancels on the authorize page.
        ActivityController<SelectAccountActivity> select = Robolectric.buildActivity(SelectAccountActivity.class,
                view("http://oauth.example/oauth_finish.php?denied=" + token)).setup();
        assertEquals(0, Account.countAccounts(context(), null));
        select.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(select.get().isFinishing());
        // as Android does with an activity that finishes in onCreate: destroyed, never started
        ActivityController<TabViewActivity> tabs = Robolectric.buildActivity(TabViewActivity.class, nextStarted()).create();
        assertTrue(tabs.get().isFinishing());
        tabs.destroy();
        select.pause().stop().destroy();

        // A new login tap yields a new authorize URL; its callback stores the only account.
        login.findViewById(R.id.login_button).performClick();
        Robolectric.buildActivity(SelectAccountActivity.class, AppStart.browser(nextStarted().getDataString())).setup();
        assertEquals(1, Account.countAccounts(context(), null));
    }

    @Test
    public void prefetchedAuthorizationUrlIsUsedForSixtySeconds() throws Exception {
        // The list prefetches an authorize URL and opens it for taps within 60 seconds; an older
        // one is not opened, and a fresh URL is fetched and opened instead.
        signIn(1001);
        ActivityController<SelectAccountActivity> select = Robolectric.buildActivity(SelectAccountActivity.class).setup();
        waitFor(() -> select.get().authUrl != null);
        String prefetched = select.get().authUrl;
        select.get().findViewById(R.id.select_account_add_button).performClick();
        // The browser intent carries exactly the prefetched URL, so the tap made no second fetch.
        assertEquals(prefetched, shadowOf((Application) context()).getNextStartedActivity().getDataString());

        // back from the browser, the list fetches another; it is 61 s old at the tap
        select.pause().stop().restart().start().resume();
        waitFor(() -> select.get().authUrl != null);
        String stale = select.get().authUrl;
        // Moving authStartTime back by 61000 ms makes the prefetch 61 s old, one second past the
        // 60 s limit the test name sets.
        select.get().authStartTime -= 61000;
        select.get().findViewById(R.id.select_account_add_button).performClick();
        // Nothing starts at the tap itself; the fresh URL comes in a later started intent, so
        // nextStarted has to wait for it.
        assertNull(shadowOf((Application) context()).getNextStartedActivity());
        String fresh = nextStarted().getDataString();
        assertNotEquals(stale, fresh);
        // Signing in through the fresh URL adds a second account, so its request token is valid.
        select.newIntent(AppStart.browser(fresh + "&screen_name=bob"));
        assertEquals(2, Account.countAccounts(context(), null));
    }

    // ---- helpers ----

    /** Taps the footer menu button, then the given menu entry. */
    static void footerMenu(TabViewActivity tabs, int buttonId) {
        footer(tabs, R.id.tabview_bottom_menu_button_layout);
        latestDialog().findViewById(buttonId).performClick();
    }

    /** Footer menu "Accounts": the account list opens over the tab screen. */
    static ActivityController<SelectAccountActivity> openAccountList(ActivityController<TabViewActivity> tabs) throws Exception {
        // The menu starts the list; the tab screen is stopped before the list is built, as when
        // one screen covers another.
        footerMenu(tabs.get(), R.id.menu_account_button);
        Intent list = nextStarted();
        tabs.pause().stop();
        return Robolectric.buildActivity(SelectAccountActivity.class, list).setup();
    }

    /** Taps "Add account" once the list's request token is there, and signs in as the user in the browser. */
    static void addAccount(ActivityController<SelectAccountActivity> select, String screenName) throws Exception {
        // Waits for the prefetched authUrl so the add tap opens the browser directly.
        waitFor(() -> select.get().authUrl != null);
        select.get().findViewById(R.id.select_account_add_button).performClick();
        select.newIntent(AppStart.browser(nextStarted().getDataString() + "&screen_name=" + screenName));
    }

    /** The stopped singleTask tab screen gets the intent and comes back to the front. */
    static void reenter(ActivityController<TabViewActivity> tabs, Intent intent) {
        assertEquals(TabViewActivity.class.getName(), intent.getComponent().getClassName());
        tabs.newIntent(intent).restart().start().resume();
    }

    static Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        // The lambda writes the intent into a one-element array because it can only change
        // captured state through an effectively final reference; getNextStartedActivity consumes
        // the intent it returns, so each call yields the next one.
        waitFor(() -> (next[0] = shadowOf((Application) context()).getNextStartedActivity()) != null);
        return next[0];
    }

    static Intent view(String url) {
        // Builds the ACTION_VIEW intent a browser redirect to the given callback URL would
        // deliver.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
