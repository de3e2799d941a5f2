/*
 * Runs the Lists tab of TabViewActivity against the TwitterStandIn server. The tests cover the
 * cached-then-fetched order of lists, opening a list's timeline, creating, renaming and deleting
 * lists with their name checks and not-found errors, a rate-limited fetch, and the owner's profile
 * of a subscribed list. The shared fields me, screen and a are set by openLists, or directly in
 * the rate-limit test, and the helpers read them afterwards. Server state is checked through the
 * account's twitter4j client, and screen state through the TabLists fields and its adapter.
 */
package jp.norrato.jigtwi.android.lists;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.profile.ProfileDialog;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;

import stubs.server.TwitterStandIn;

import twitter4j.UserList;

/** H: the Lists tab of standin_user (own lists friends and secret, subscribed to alice's tech). */
public class ListsJobsTest extends AppTest {

    private Account me;
    /**
     * Kept so h1 can pause, stop and destroy the first activity before starting a new one.
     */
    private ActivityController<TabViewActivity> screen;
    /**
     * The current activity, which h1 replaces with the restarted one.
     */
    private TabViewActivity a;

    /** Starts the app, opens the Lists tab and waits for its first fetch. */
    private TabLists openLists() throws Exception {
        me = signIn(1001);
        screen = Robolectric.buildActivity(TabViewActivity.class).setup();
        a = screen.get();
        a.findViewById(R.id.listsTabButton).performClick();
        TabLists tab = (TabLists) a.getTab(TabType.LISTS.ordinal()).getView();
        // The adapter has one row more than there are lists, so three lists and over three rows
        // mean the fetched lists are on screen.
        waitFor(() -> tab.lists.size() == 3 && tab.listView.getAdapter().getCount() > 3);
        return tab;
    }

    private static String names(TabLists tab) {
        StringBuilder sb = new StringBuilder();
        // The last adapter row is not a list and is skipped. For example, 4 rows give the three
        // full names, joined by single spaces.
        for (int i = 0; i < tab.listView.getAdapter().getCount() - 1; i++) {
            sb.append(((UserList) tab.listView.getAdapter().getItem(i)).getFullName()).append(' ');
        }
        return sb.toString().trim();
    }

    /** Taps the row's menu button and then the menu entry at index. */
    private static void rowMenu(TabLists tab, int row, int index) {
        // The row view comes straight from the adapter, built with no view to reuse.
        View view = tab.listView.getAdapter().getView(row, null, tab.listView);
        view.findViewById(R.id.tab_lists_list_item_menu).performClick();
        ListView menu = (ListView) latestDialog().findViewById(R.id.submenu_submenu_list_view);
        // As these tests use it, index 1 edits an own list or opens the owner's profile of someone
        // else's list, and index 2 deletes.
        menu.performItemClick(null, index, 0);
    }

    /** The list as the server now has it, or null. */
    private UserList onServer(long id) throws Exception {
        // Scans the lists the server now returns for this account, so a deleted list gives null.
        for (UserList l : me.getTwitter().getUserLists(me.getId())) {
            if (l.getId() == id) return l;
        }
        return null;
    }

    @Test
    public void h1ListsShowCacheThenFetchOwnFirst() throws Exception {
        TabLists tab = openLists();
        // Own lists come before the subscribed one.
        assertEquals("@standin_user/secret @standin_user/friends @alice/tech", names(tab));
        // the app is closed; another client adds a list; started again over six hours after its
        // last refresh of the lists, the app shows the cached lists, then fetches them 5 s later
        settle();
        // The first activity is torn down before the server changes, so only a new start can see
        // the new list.
        screen.pause().stop().destroy();
        me.getTwitter().createUserList("news", true, "");
        Account stored = Account.loadAccounts(context()).get(0);
        // Moving the last lists refresh 7 hours back, past six, sets up the later refetch.
        // updateIfStored writes it back for the restart to read.
        stored.setUpdateProfileListsTime(System.currentTimeMillis() - 7 * 3600000L);
        stored.updateIfStored(context());
        a = Robolectric.buildActivity(TabViewActivity.class).setup().get();
        a.findViewById(R.id.listsTabButton).performClick();
        TabLists again = (TabLists) a.getTab(TabType.LISTS.ordinal()).getView();
        // Before any looper time passes, the tab shows only the three cached lists.
        assertEquals("@standin_user/secret @standin_user/friends @alice/tech", names(again));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the 5-second delay the fetch gives four lists plus the extra row, with the new
        // "news" list first.
        waitFor(() -> again.listView.getAdapter().getCount() == 5);
        assertEquals("@standin_user/news @standin_user/secret @standin_user/friends @alice/tech", names(again));
    }

    @Test
    public void h2ListOpensItsTimeline() throws Exception {
        TabLists tab = openLists();
        // Row 1 is friends, and tapping its main area swaps the Lists tab to that list's timeline.
        tab.listView.getAdapter().getView(1, null, tab.listView).findViewById(R.id.tab_lists_list_item_main).performClick();
        TweetTimeline timeline = (TweetTimeline) a.getTab(TabType.LISTS.ordinal());
        assertEquals(TimelineType.LIST, timeline.getTimelineType());
        assertEquals("friends", timeline.getUserList().getName());
        waitFor(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() > 0);
        // the newest tweet of the members alice and bob
        assertEquals("The evening train is late again",
            ((TimelineElement) timeline.getAdapter().getItem(0)).getText());
    }

    @Test
    public void h3CreatePrivateList() throws Exception {
        TabLists tab = openLists();
        a.findViewById(R.id.tab_lists_create_button).performClick();
        CreateListDialog dialog = tab.createListDialog;
        assertTrue(dialog.isShowing());
        dialog.nameText.setText("diary");
        dialog.descriptionText.setText("my days");
        // Tapping the protected toggle makes the new list private.
        dialog.findViewById(R.id.dialog_list_create_protected).performClick();
        dialog.createButton.performClick();
        // The created list goes to index 0 of the tab's lists, and the dialog closes.
        waitFor(() -> tab.lists.size() == 4);
        assertFalse(dialog.isShowing());
        SavedUserList created = (SavedUserList) tab.lists.get(0);
        assertEquals("@standin_user/diary", created.getFullName());
        assertFalse(created.isPublic());
        // The description and privacy are checked on the server as well as in the local
        // SavedUserList.
        UserList onServer = onServer(created.getId());
        assertEquals("my days", onServer.getDescription());
        assertFalse(onServer.isPublic());
    }

    @Test
    public void listNameChecks() throws Exception {
        TabLists tab = openLists();
        // The first two messages have no "Could not create the list." line, unlike the last three,
        // and the 26-letter name is refused as too long.
        String[][] cases = {
            {"", "Enter a list name."},
            {"7days", "A list name can't start with a digit."},
            {"abcdefghijklmnopqrstuvwxyz", "Could not create the list.\nThe list name is too long."},
            {"Lists", "Could not create the list.\nThis word can't be used as a list name."},
            {"_news", "Could not create the list.\nA list name must start with a letter."},
        };
        a.findViewById(R.id.tab_lists_create_button).performClick();
        CreateListDialog dialog = tab.createListDialog;
        // Each name must bring up a new AppDialog, and the name itself is the assert message, so a
        // failing case is named.
        for (String[] c : cases) {
            Dialog before = latestDialog();
            dialog.nameText.setText(c[0]);
            dialog.createButton.performClick();
            waitFor(() -> latestDialog() != before && latestDialog() instanceof AppDialog);
            assertEquals(c[0], c[1], message(latestDialog()));
            press(latestDialog(), DialogButton.OK);
            // After OK the create dialog stays open for another try.
            assertTrue(dialog.isShowing());
        }
        // After all five refusals the server still has its three lists.
        assertEquals(3, me.getTwitter().getUserLists(me.getId()).size());
        // a good name after the errors: a public list by default
        dialog.nameText.setText("news");
        dialog.createButton.performClick();
        waitFor(() -> tab.lists.size() == 4);
        assertEquals("@standin_user/news", ((UserList) tab.lists.get(0)).getFullName());
        // Without the protected toggle, the new list is public.
        assertTrue(onServer(((UserList) tab.lists.get(0)).getId()).isPublic());
    }

    @Test
    public void h4EditList() throws Exception {
        TabLists tab = openLists();
        // Edits row 1, which is friends and has id 101 on the server.
        rowMenu(tab, 1, 1);
        EditListDialog dialog = tab.editListDialog;
        assertEquals("friends", dialog.nameText.getText().toString());
        dialog.nameText.setText("close friends");
        dialog.findViewById(R.id.dialog_list_create_protected).performClick();
        dialog.editButton.performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("@standin_user/close friends", ((UserList) tab.listView.getAdapter().getItem(1)).getFullName());
        // Exactly one locally saved list of this account has the new name and is private.
        assertEquals(1, SavedUserList.findByUserId(a, me.getId()).stream()
            .filter(l -> "close friends".equals(((UserList) l).getName()) && !((UserList) l).isPublic()).count());
        UserList onServer = onServer(101);
        assertEquals("close friends", onServer.getName());
        assertFalse(onServer.isPublic());
    }

    @Test
    public void h5DeleteListAfterConfirm() throws Exception {
        TabLists tab = openLists();
        // Deletes row 0, which is secret and has id 102, once YES is pressed on the confirm
        // dialog.
        rowMenu(tab, 0, 2);
        Dialog confirm = tab.deleteConfirmDialog;
        press(confirm, DialogButton.YES);
        waitFor(() -> tab.lists.size() == 2);
        assertEquals("@standin_user/friends @alice/tech", names(tab));
        assertNull(onServer(102));
    }

    @Test
    public void editAndDeleteOfListGoneFromServer() throws Exception {
        TabLists tab = openLists();
        // The list is removed from the server after the tab has shown it, so row 0 still points at
        // it.
        me.getTwitter().destroyUserList(102);
        rowMenu(tab, 0, 1);
        tab.editListDialog.editButton.performClick();
        waitFor(() -> tab.itemDialog != null && tab.itemDialog.isShowing());
        // The edit fails with a not-found message in the tab's itemDialog.
        assertEquals("Could not edit the list.\nThe list was not found. Refresh the lists and try again.",
            message(tab.itemDialog));
        press(tab.itemDialog, DialogButton.OK);
        // The editor is dismissed by hand before the delete is tried.
        tab.editListDialog.dismiss();
        rowMenu(tab, 0, 2);
        press(tab.deleteConfirmDialog, DialogButton.YES);
        waitFor(() -> tab.itemDialog.isShowing());
        assertEquals("Could not delete the list.\nThe list was not found. Refresh the lists and try again.",
            message(tab.itemDialog));
        press(tab.itemDialog, DialogButton.OK);
        // After the failed delete the progress dialog is gone, and the tab still holds all three
        // lists, the missing one included.
        assertFalse(tab.progressDialog.isShowing());
        assertEquals(3, tab.lists.size());
    }

    @Test
    public void rateLimitedFetchShowsError() throws Exception {
        TwitterStandIn.limitRate("lists/list");
        me = signIn(1001);
        a = Robolectric.buildActivity(TabViewActivity.class).setup().get();
        a.findViewById(R.id.listsTabButton).performClick();
        // the fetch at start fails silently while the tab is not shown; the reload reports it
        ((View) a.findViewById(R.id.tabview_bottom_reload_button).getParent()).performClick();
        // All the shown dialogs are searched for an AppDialog with the error, not only the latest
        // one.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AppDialog
            && message(d).startsWith("Could not get the lists.\nThe API limit for lists has been reached.")));
    }

    @Test
    public void h6OwnerProfileOfOthersList() throws Exception {
        TabLists tab = openLists();
        // Row 2 is alice's tech list, and menu index 1 opens its owner's profile.
        rowMenu(tab, 2, 1);
        waitFor(() -> latestDialog() instanceof ProfileDialog);
        assertEquals("@alice", ((TextView) latestDialog().findViewById(R.id.dialog_profile_screen_name_text)).getText().toString());
        // its favourites open on the Lists tab
        latestDialog().findViewById(R.id.dialog_profile_favourites).performClick();
        // The favourites timeline takes the place of the Lists tab's view, as a list timeline
        // does.
        TweetTimeline favourites = (TweetTimeline) a.getTab(TabType.LISTS.ordinal());
        assertEquals(TimelineType.FAVOURITES, favourites.getTimelineType());
        waitFor(() -> favourites.getAdapter() != null && favourites.getAdapter().getCount() > 0);
        assertEquals("Hello from the stand-in user #jigtwi", ((TimelineElement) favourites.getAdapter().getItem(0)).getText());
    }
}
