/*
 * Tests the user-list pages opened from the profile, lists and search tabs: the names shown in
 * order, the title bar, the "tap to load more" footer across pages, errors while loading, and the
 * menu of a user row. TwitterStandIn is set up before start(), adding followers or rate-limiting
 * an endpoint, and the tests then click through the screens with the helpers of UserScreensTest.
 * loadMore waits for an exact row count, which pins each page size: 100 for followers looked up by
 * id, 20 for user search.
 */
package jp.norrato.jigtwi.android.users;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.profile.UserScreensTest;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import stubs.server.TwitterStandIn;

/** Lists of users (TabUsers) and the menu of each user in them. */
public class UsersJobsTest extends UserScreensTest {

    /**
     * Reads the users bar title, which names the kind of list and whose list it is.
     */
    private static String title(TabItem page) {
        return text(page.getView(), R.id.tab_users_title_view);
    }

    /** Whether the "tap to load more" footer is offered. */
    private static boolean more(TabItem page) {
        return page.getView().findViewById(R.id.next_load_layout).getVisibility() == View.VISIBLE;
    }

    /**
     * Waits for the adapter to reach exactly count rows, then settles before the caller reads the
     * footer.
     */
    private static void loadMore(TabItem page, int count) throws Exception {
        page.getView().findViewById(R.id.next_load_layout).performClick();
        waitFor(() -> ((UsersTab) page).getAdapter().getCount() == count);
        settle();
    }

    @Test
    public void g1FriendsAndFollowersWithMore() throws Exception {
        // 230 added followers plus the four already there (alice, bob, carol and dave, per the
        // last assertion) make 234, newest first.
        TwitterStandIn.addFollowers("standin_user", 230);
        start();
        profileTab().findViewById(R.id.tab_profile_followers).performClick();
        TabItem followers = page(TabType.PROFILE);
        assertTrue(names(followers).startsWith("fan230 fan229 "));
        assertEquals(str(R.string.tab_users_bar_follower, "standin_user"), title(followers));
        // 234 ids come at once; their users are looked up 100 at a time.
        assertEquals(100, ((UsersTab) followers).getAdapter().getCount());
        assertTrue(more(followers));
        // 100 rows become 200; with 34 ids left the footer stays.
        loadMore(followers, 200);
        assertTrue(more(followers));
        // The last 34 users end the list, so the footer goes.
        loadMore(followers, 234);
        assertTrue(names(followers).endsWith("fan1 dave carol bob alice"));
        assertFalse(more(followers));

        profileTab().findViewById(R.id.tab_profile_friends).performClick();
        TabItem friends = page(TabType.PROFILE);
        // Three friends fit in one lookup, so no footer is offered.
        assertEquals("carol bob alice", names(friends));
        assertEquals(str(R.string.tab_users_bar_following, "standin_user"), title(friends));
        assertFalse(more(friends));
    }

    /** A page of users that cannot be looked up leaves the footer to be tapped again. */
    @Test
    public void failedMoreCanBeTappedAgain() throws Exception {
        TwitterStandIn.addFollowers("standin_user", 230);
        start();
        profileTab().findViewById(R.id.tab_profile_followers).performClick();
        TabItem followers = page(TabType.PROFILE);
        waitFor(() -> ((UsersTab) followers).getAdapter().getCount() == 100);
        // Only the lookup of users fails from here on; the ids of all followers are already
        // loaded.
        TwitterStandIn.limitRate("users/lookup");
        View footer = followers.getView().findViewById(R.id.next_load_layout);
        footer.performClick();
        settle();
        // The failed page adds nothing, yet the footer stays clickable and goes back to its tap
        // label, so the user can retry.
        assertEquals(100, ((UsersTab) followers).getAdapter().getCount());
        assertTrue(footer.isClickable());
        assertEquals(str(R.string.pull_to_next_load_tap_label), text(followers.getView(), R.id.pull_to_next_load_text));
    }

    @Test
    public void usersThatCannotBeLoadedAreReported() throws Exception {
        // Failing the id list stops the friends page before any user is looked up.
        TwitterStandIn.limitRate("friends/ids");
        start();
        View friendsButton = profileTab().findViewById(R.id.tab_profile_friends);
        // the notice of the updated app is on top since the start
        Dialog before = latestDialog();
        friendsButton.performClick();
        waitFor(() -> latestDialog() != before && latestDialog() instanceof AppDialog && latestDialog().isShowing());
        assertEquals(str(R.string.tab_users_get_error), message());
        press(DialogButton.OK);
        // After the error the page is left empty.
        assertEquals(0, ((UsersTab) page(TabType.PROFILE)).getAdapter().getCount());
    }

    @Test
    public void g2ListMembers() throws Exception {
        start();
        listMenu("friends");
        pick(str(R.string.tab_lists_action_show_user_list));
        TabItem members = page(TabType.LISTS);
        assertEquals("bob alice", names(members));
        // List titles name the list as @owner/slug.
        assertEquals(str(R.string.tab_users_bar_list_member, "@standin_user/friends"), title(members));
        assertFalse(more(members));
    }

    @Test
    public void g3SearchUsersWithMore() throws Exception {
        // 30 new users named fan1 to fan30 match the search.
        TwitterStandIn.addFollowers("standin_user", 30);
        start();
        View search = tab(R.id.searchTabButton, TabType.SEARCH).getView();
        search.findViewById(R.id.tab_search_user_button).performClick();
        ((android.widget.TextView) search.findViewById(R.id.tab_search_text)).setText("fan");
        search.findViewById(R.id.tab_search_search_button).performClick();
        waitFor(() -> page(TabType.SEARCH) instanceof UsersTab);
        TabItem users = page(TabType.SEARCH);
        assertEquals(str(R.string.tab_users_bar_search, "fan"), title(users));
        // Pages of 20: a full page offers the next one.
        assertEquals(20, names(users).split(" ").length);
        assertTrue(more(users));
        // The second page brings only 10, fewer than 20, so the footer goes.
        loadMore(users, 30);
        assertFalse(more(users));
    }

    @Test
    public void g4UserMenu() throws Exception {
        start();
        // Saves an active mute of alice for account 1001 before the friends list is opened.
        MuteEntry.saveMute(context(), new MuteEntry(1001, 1002, "alice", -1));
        profileTab().findViewById(R.id.tab_profile_friends).performClick();
        TabItem friends = page(TabType.PROFILE);
        names(friends);

        // alice is muted: her timeline is offered after stopping the mute.
        userRow(friends, "alice");
        pick(str(R.string.usersubmenu_timeline, "alice"));
        assertEquals(str(R.string.dialog_mute_cancel_message), message());
        // Answering YES ends the mute, and only then does alice's timeline open.
        press(DialogButton.YES);
        assertFalse(MuteEntry.findByScreenName(context(), 1001, "alice").isActive());
        TweetTimeline timeline = (TweetTimeline) page(TabType.PROFILE);
        assertEquals(TimelineType.USER_TL, timeline.getTimelineType());
        assertTrue(tweets(timeline).startsWith("@standin_user have you tried the colour themes?"));
        // Closing the page goes back to the friends list, so the next userRow finds alice there
        // again.
        activity.closeTabPage(null);
        settle();

        userRow(friends, "alice");
        pick(str(R.string.usersubmenu_search_tweet, "alice"));
        // Tweets are listed one per line, newest first.
        assertEquals("@alice @standin_user meeting at 3pm?\n@alice thanks! Glad to be here\n", tweets(page(TabType.PROFILE)));
        activity.closeTabPage(null);
        settle();

        userRow(friends, "alice");
        pick(str(R.string.usersubmenu_tweet, "alice"));
        TweetSendingDialog tweet = dialog(TweetSendingDialog.class);
        assertEquals("@alice ", tweet.getText());
        tweet.dismiss();
        settle();
        // (the profile item: ProfileJobsTest opens profiles from it)

        // Only the members of one's own list can be removed from it.
        listMenu("tech");
        pick(str(R.string.tab_lists_action_show_user_list));
        names(page(TabType.LISTS));
        userRow(page(TabType.LISTS), "bob");
        // The tech list is not standin_user's own, so its menu has no remove item.
        assertFalse(hasItem(str(R.string.action_delete_from_list, "bob")));
        latestDialog().dismiss();
        activity.closeTabPage(null);
        settle();
        listMenu("friends");
        pick(str(R.string.tab_lists_action_show_user_list));
        TabItem members = page(TabType.LISTS);
        names(members);
        userRow(members, "bob");
        pick(str(R.string.action_delete_from_list, "bob"));
        assertEquals(str(R.string.action_delete_from_list_confirm, "bob"), message());
        press(DialogButton.YES);
        // The removal is checked on the server: the list of bob and alice keeps one member.
        waitFor(() -> server().getUserListMembers(101, -1).size() == 1);
    }
}
