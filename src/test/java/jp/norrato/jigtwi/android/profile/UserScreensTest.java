package jp.norrato.jigtwi.android.profile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.users.UsersTab;
import jp.norrato.jigtwi.android.view.DialogButton;

import twitter4j.Twitter;
import twitter4j.User;

/**
 * Base of the profile (F) and users (G) job tests: TabViewActivity signed in as standin_user,
 * and the taps a user makes on tabs, sub menus, dialog buttons, links and other apps' answers.
 */
public abstract class UserScreensTest extends AppTest {

    protected TabViewActivity activity;
    private ActivityController<TabViewActivity> controller;

    /** Signs in standin_user (1001) and opens the main screen. */
    protected TabViewActivity start() throws Exception {
        controller = openMain();
        activity = controller.get();
        return activity;
    }

    /** Taps a tab button; returns the page on top of that tab once it has a view. */
    protected TabItem tab(int buttonId, TabType type) throws Exception {
        activity.findViewById(buttonId).performClick();
        waitFor(() -> page(type) != null && page(type).getView() != null);
        settle();
        return page(type);
    }

    protected TabItem page(TabType type) {
        return activity.getTab(type.ordinal());
    }

    /** The Profile tab's own page (a pushed page is closed first). */
    protected TabProfile profileTab() throws Exception {
        tab(R.id.profileTabButton, TabType.PROFILE);
        while (activity.getProfileTab() == null) {
            activity.closeTabPage(null);
            settle();
        }
        return activity.getProfileTab();
    }

    /** The server's view, for checking what the app sent. */
    protected static Twitter server() {
        return Account.loadAccounts(context()).get(0).getTwitter();
    }

    protected static String str(int resId, Object... args) {
        return context().getString(resId, args);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of a timeline page once it has loaded, newest first, one a line. */
    protected static String tweets(TabItem page) throws Exception {
        TweetTimeline t = (TweetTimeline) page;
        waitFor(() -> t.getAdapter() != null && t.getAdapter().getCount() > 0);
        StringBuilder b = new StringBuilder();
        for (Object e : t.getAdapter().getItemList()) {
            b.append(((TimelineElement) e).getText()).append('\n');
        }
        return b.toString();
    }

    /** The screen names a users page lists once it has loaded, space-separated. */
    protected static String names(TabItem page) throws Exception {
        UsersTab t = (UsersTab) page;
        waitFor(() -> t.getAdapter() != null && t.getAdapter().getCount() > 0);
        settle();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.getAdapter().getCount(); i++) {
            b.append(i == 0 ? "" : " ").append(((User) t.getAdapter().getItem(i)).getScreenName());
        }
        return b.toString();
    }

    /** Whether the sub menu on top offers this item. */
    protected static boolean hasItem(String label) {
        ListView list = subMenu();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SubMenuItem) list.getAdapter().getItem(i)).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    private static ListView subMenu() {
        Dialog d = latestDialog();
        assertTrue("no sub menu on top: " + d, d instanceof SubMenuDialog && d.isShowing());
        return (ListView) d.findViewById(R.id.submenu_submenu_list_view);
    }

    /** Taps the row of a users page that shows @screenName. */
    protected static void userRow(TabItem page, String screenName) throws Exception {
        ListView list = (ListView) page.getView().findViewById(R.id.tab_users_user_list_view);
        int i = list.indexOfChild(rowView(list, "@" + screenName));
        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
        settle();
    }

    /** The Lists tab once it shows the three lists (tech, friends, secret). */
    protected ListView lists() throws Exception {
        ListView list = (ListView) tab(R.id.listsTabButton, TabType.LISTS).getView().findViewById(R.id.tab_lists_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        settle();
        return list;
    }

    /** Opens the menu of the Lists tab row that shows this list name. */
    protected void listMenu(String name) throws Exception {
        rowView(lists(), name).findViewById(R.id.tab_lists_list_item_menu).performClick();
        settle();
    }

    private static View rowView(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> hits = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(hits, label, View.FIND_VIEWS_WITH_TEXT);
            if (!hits.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The message of the AppDialog on top, once one shows (background tasks open some). */
    protected static String message() throws Exception {
        return awaitMessage();
    }

    /** The latest dialog of the type once it shows (those tasks open later included). */
    protected static <T extends Dialog> T dialog(Class<T> type) throws Exception {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                found[0] = type.isInstance(d) && d.isShowing() ? d : found[0];
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The Intent the app started for another app (browser, camera, gallery, crop). */
    protected Intent started() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return i;
    }

    /**
     * Plays the other app (camera, gallery, crop): the main screen goes to the background while it
     * runs, gets its answer, and comes back.
     */
    protected void answer(Intent request, int result, Intent data) throws Exception {
        controller.pause().stop();
        settle();
        shadowOf(activity).receiveResult(request, result, data);
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }
}
