/*
 * Robolectric tests that drive the Profile tab and other users' profile dialogs by tapping, then
 * check both the screen and what server() reports for the account. Tests that open screens first
 * call start() from UserScreensTest, which sets the activity every helper reads. followerProfile
 * reaches another user through the Followers row and that user's sub menu, and loaded holds the
 * dialog back until it has its relationship and its loading view is gone. Follow, block, mute and
 * list actions go through the dialog's action button and a sub menu pick, and result reads the
 * outcome once the action spinner hides. Mute tests also read and write MuteEntry storage through
 * context().
 */
package jp.norrato.jigtwi.android.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.mute.MuteTab;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.users.UserListType;
import jp.norrato.jigtwi.android.users.UsersTab;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.ColorPickerDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import stubs.server.TwitterStandIn;

/** The Profile tab, other users' profiles and editing one's own. */
public class ProfileJobsTest extends UserScreensTest {

    /** Profile tab, Followers row, the user's row, "Profile of @name": the dialog with its relationship. */
    private ProfileDialog followerProfile(String screenName) throws Exception {
        // The Followers row swaps the Profile tab's page for a UsersTab, and the cast in the next
        // wait relies on that.
        profileTab().findViewById(R.id.tab_profile_followers).performClick();
        // The rows must be loaded before userRow searches the list's children, because rowView
        // throws when no child shows the name.
        waitFor(() -> ((UsersTab) page(TabType.PROFILE)).getAdapter().getCount() > 0);
        settle();
        userRow(page(TabType.PROFILE), screenName);
        // userRow opens the user's sub menu, whose item label is formatted with the screen name
        // and must match the string resource exactly.
        pick(str(R.string.usersubmenu_profile, screenName));
        // dialog waits for a ProfileDialog to show, and loaded then waits for its data as well.
        return loaded(dialog(ProfileDialog.class));
    }

    private static ProfileDialog loaded(ProfileDialog d) throws Exception {
        // relationship is read straight from the dialog's field, since it drives the arrows and
        // the follow button that tests check. The hidden loading view marks that the profile
        // fields have been filled.
        waitFor(() -> d.relationship != null && d.findViewById(R.id.dialog_profile_loading_view).getVisibility() == View.GONE);
        return d;
    }

    private static void action(ProfileDialog d, String item) throws Exception {
        // The action button opens a sub menu, and settle runs before pick so the menu can be
        // found.
        d.findViewById(R.id.dialog_profile_action_button).performClick();
        settle();
        pick(item);
    }

    /** Waits for a follow or block to come back, then returns the text the dialog shows for it. */
    private static String result(ProfileDialog d) throws Exception {
        // The action loading view hides once the follow, unfollow, block or unblock request has
        // returned, and only then does the action text hold its outcome.
        waitFor(() -> d.findViewById(R.id.dialog_profile_action_loading).getVisibility() == View.GONE);
        // text() takes a View root, so the dialog's decor view is passed to search the whole
        // window.
        return text(d.getWindow().getDecorView(), R.id.dialog_profile_action_text);
    }

    private static boolean shown(ProfileDialog d, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both return false.
        return d.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void ownMenu(String item) throws Exception {
        // Tapping the own @name link opens the profile sub menu that pick chooses from.
        profileTab().findViewById(R.id.tab_profile_screen_name_link).performClick();
        settle();
        pick(item);
    }

    @Test
    public void f1OwnProfileAndItsRows() throws Exception {
        start();
        TabProfile p = profileTab();
        // The profile loads in the background, so the name is awaited before the other fields are
        // read at once.
        waitFor(() -> text(p, R.id.tab_profile_name).equals("Stand-in User"));
        assertEquals("@standin_user", text(p, R.id.tab_profile_screen_name_link));
        assertEquals("Tokyo", text(p, R.id.tab_profile_location));
        assertEquals("3", text(p, R.id.tab_profile_friends_count));
        assertEquals("4", text(p, R.id.tab_profile_followers_count));

        // Each row holds the view to tap, the page kind it should open and what that page should
        // show. A TimelineType row checks that one tweet text appears, a UserListType row checks
        // the exact space-separated names, and the null row only checks for a MuteTab.
        Object[][] rows = {
            {R.id.tab_profile_tweets, TimelineType.USER_TL, "Hello from the stand-in user"},
            {R.id.tab_profile_favourites, TimelineType.FAVOURITES, "Reading the docs"},
            {R.id.tab_profile_retweets_of_me, TimelineType.RETWEETS_OF_ME, "Hello from the stand-in user"},
            {R.id.tab_profile_friends, UserListType.FOLLOWING, "carol bob alice"},
            {R.id.tab_profile_followers, UserListType.FOLLOWER, "dave carol bob alice"},
            {R.id.tab_profile_mute, null, null}};
        for (Object[] row : rows) {
            // profileTab() closes whatever page the previous row pushed, so each tap starts from
            // the tab's own page.
            profileTab().findViewById((Integer) row[0]).performClick();
            settle();
            TabItem page = page(TabType.PROFILE);
            if (row[1] instanceof TimelineType) {
                assertEquals(row[1], ((TweetTimeline) page).getTimelineType());
                // tweets() joins every text with a newline, so contains matches one tweet anywhere
                // in the timeline.
                assertTrue(tweets(page).contains((String) row[2]));
            } else if (row[1] != null) {
                assertEquals(row[1], ((UsersTab) page).getType3());
                assertEquals(row[2], names(page));
            } else {
                assertTrue(page instanceof MuteTab);
            }
        }
        // started() pops the next Intent the activity launched, and its data Uri shows which
        // address the browser was sent to.
        profileTab().findViewById(R.id.tab_profile_url).performClick();
        assertEquals(Uri.parse("http://app.example/"), started().getData());
        profileTab().findViewById(R.id.tab_profile_twitbird_button).performClick();
        assertEquals(Uri.parse("https://mobile.twitter.com/standin_user"), started().getData());
    }

    /** Taps @name in the first row of the Mentions tab that shows it, then "Profile of @name". */
    private void mentionProfile(String screenName) throws Exception {
        // The Mentions tab's list is the ptr_list inside its page view.
        ListView rows = (ListView) tab(R.id.mentionsTabButton, TabType.MENTIONS).getView().findViewById(R.id.ptr_list);
        // The wait asks for more than two laid-out rows before the search starts.
        waitFor(() -> rows.getChildCount() > 2);
        boolean tapped = false;
        // Stops at the first row whose balloon holds the @name link; the null check skips children
        // that have no balloon view.
        for (int i = 0; i < rows.getChildCount() && !tapped; i++) {
            View text = rows.getChildAt(i).findViewById(R.id.balloon);
            // tapLink returns whether the link was found and tapped, and the cast assumes every
            // balloon is a LinkClickableTextView.
            tapped = text != null && tapLink((LinkClickableTextView) text, "@" + screenName);
        }
        assertTrue(tapped);
        // The tapped link opens the user sub menu, from which the profile item is chosen.
        pick(str(R.string.usersubmenu_profile, screenName));
    }

    @Test
    public void f2OtherProfilesWithTheRelationship() throws Exception {
        start();
        // From a mention: bob's "@alice @standin_user meeting at 3pm?".
        mentionProfile("alice");
        // mentionProfile has already picked the profile item, so only the dialog wait remains.
        ProfileDialog alice = loaded(dialog(ProfileDialog.class));
        assertEquals("Alice", text(alice.getWindow().getDecorView(), R.id.dialog_profile_name_follow));
        // Following each other: both arrows, "You follow this user", no follow button.
        assertTrue(shown(alice, R.id.dialog_profile_arrow_l) && shown(alice, R.id.dialog_profile_arrow_r));
        assertEquals(str(R.string.dialog_profile_action_following), result(alice));
        assertFalse(shown(alice, R.id.dialog_profile_follow_button));
        // Tapping Tweets closes the dialog and pushes the user's timeline onto the current tab,
        // here Mentions, and its newest text is checked next.
        alice.findViewById(R.id.dialog_profile_tweets).performClick();
        assertFalse(alice.isShowing());
        assertTrue(tweets(page(TabType.MENTIONS)).startsWith("@standin_user have you tried the colour themes?"));

        // From a row's user menu: dave follows standin_user, who does not follow back.
        ProfileDialog dave = followerProfile("dave");
        // arrow_l marks that standin_user follows the user, and arrow_r marks that the user
        // follows back, as f3 shows when arrow_l appears after Follow. Here only arrow_r shows.
        assertFalse(shown(dave, R.id.dialog_profile_arrow_l));
        assertTrue(shown(dave, R.id.dialog_profile_arrow_r) && shown(dave, R.id.dialog_profile_follow_button));
        // Friends in the dialog opens dave's following list on the Profile tab.
        dave.findViewById(R.id.dialog_profile_friends).performClick();
        assertEquals("alice standin_user", names(page(TabType.PROFILE)));
        // (from a list's owner: see ListsJobsTest)
    }

    @Test
    public void profileErrors() throws Exception {
        // The post is made before start() so the Mentions tab already holds it when it first
        // loads.
        TwitterStandIn.postAs("bob", "@standin_user have you met @nobody_here?");
        start();
        mentionProfile("nobody_here");
        // The message is the generic profile error followed by the not-found reason.
        assertEquals(str(R.string.dialog_profile_errror) + str(R.string.dialog_profile_errror_not_found), message());
        press(DialogButton.OK);

        // Without the relationship the profile still opens, offering to follow.
        TwitterStandIn.limitRate("friendships/show");
        ProfileDialog d = followerProfile("alice");
        // A rate-limited friendships/show call gives the relationship error with the rate-limit
        // reason appended.
        assertEquals(str(R.string.dialog_profile_errror_relationship) + str(R.string.dialog_message_error_rate_limit_friendship),
                message());
        press(DialogButton.OK);
        // With the relationship unknown, both the follow button and the action button are offered.
        assertTrue(shown(d, R.id.dialog_profile_follow_button) && shown(d, R.id.dialog_profile_action_button));
        d.findViewById(R.id.dialog_profile_followers).performClick();
        // Followers in the dialog lists alice's followers, and the page title is formatted with
        // her name.
        assertEquals("eve dave bob standin_user", names(page(TabType.PROFILE)));
        assertEquals(str(R.string.tab_users_bar_follower, "alice"), text(page(TabType.PROFILE).getView(), R.id.tab_users_title_view));
    }

    @Test
    public void f3FollowUnfollowAndFollowRequest() throws Exception {
        start();
        ProfileDialog dave = followerProfile("dave");
        // Before any follow from standin_user, the button reads Follow.
        assertEquals("Follow", text(dave.getWindow().getDecorView(), R.id.dialog_profile_follow_button));
        dave.findViewById(R.id.dialog_profile_follow_button).performClick();
        assertEquals(str(R.string.dialog_profile_action_followed), result(dave));
        // The server now reports a follow from 1001 to 1005, and arrow_l appears with it.
        assertTrue(server().showFriendship(1001, 1005).isSourceFollowingTarget());
        assertTrue(shown(dave, R.id.dialog_profile_arrow_l));

        // Unfollowing asks for a confirm first, and YES sends it.
        action(dave, str(R.string.dialog_profile_action_destroy_follow, "dave"));
        assertEquals(str(R.string.dialog_profile_destroy_follow_confirm), message());
        press(DialogButton.YES);
        assertEquals(str(R.string.dialog_profile_action_destroy), result(dave));
        assertFalse(server().showFriendship(1001, 1005).isSourceFollowingTarget());
        // dialog() returns the last showing dialog of its type, so dave's dialog is dismissed to
        // keep it from being found in place of carol's.
        dave.dismiss();

        // carol is protected: after unfollowing, following again only sends a request.
        ProfileDialog carol = followerProfile("carol");
        action(carol, str(R.string.dialog_profile_action_destroy_follow, "carol"));
        press(DialogButton.YES);
        // result only waits here for the unfollow to finish, and its text is not checked.
        result(carol);
        carol.findViewById(R.id.dialog_profile_follow_button).performClick();
        // For carol the follow ends in a request, reported as a message, while the server still
        // shows no follow.
        result(carol);
        assertEquals(str(R.string.dialog_profile_follow_requested), message());
        press(DialogButton.OK);
        assertFalse(server().showFriendship(1001, 1004).isSourceFollowingTarget());
        assertTrue(shown(carol, R.id.dialog_profile_follow_button));
        // A second tap on Follow while the request is open ends in the errror_followed message.
        carol.findViewById(R.id.dialog_profile_follow_button).performClick();
        result(carol);
        assertEquals(str(R.string.dialog_profile_errror_followed), message());
    }

    @Test
    public void f4BlockAndUnblock() throws Exception {
        start();
        ProfileDialog d = followerProfile("dave");
        // Blocking asks for a confirm, as unfollowing does.
        action(d, str(R.string.dialog_profile_action_block, "dave"));
        assertEquals(str(R.string.dialog_profile_create_block_cconfirm), message());
        press(DialogButton.YES);
        assertEquals(str(R.string.dialog_profile_action_blocked), result(d));
        assertTrue(server().showFriendship(1001, 1005).isSourceBlockingTarget());
        // Once blocked, arrow_r is hidden even though dave had followed standin_user.
        assertFalse(shown(d, R.id.dialog_profile_arrow_r));

        // Unblocking goes through the same action menu and confirm, and its result text matches
        // the unfollow one.
        action(d, str(R.string.dialog_profile_action_destroy_block, "dave"));
        assertEquals(str(R.string.dialog_profile_destroy_block_cconfirm), message());
        press(DialogButton.YES);
        assertEquals(str(R.string.dialog_profile_action_destroy), result(d));
        assertFalse(server().showFriendship(1001, 1005).isSourceBlockingTarget());
    }

    /** "muted" or "shown" when all of alice's rows on Home are, else "mixed"; null before Home has any. */
    private String aliceOnHome() {
        TweetTimeline home = (TweetTimeline) page(TabType.HOME);
        int rows = 0;
        int muted = 0;
        // A Home page without an adapter counts as having no rows, so the method returns null
        // instead of failing before Home loads.
        for (Object o : home.getAdapter() == null ? List.of() : home.getAdapter().getItemList()) {
            TimelineElement e = (TimelineElement) o;
            // Rows with no sender are skipped, and the others are matched by sender id 1002.
            if (e.getSender() != null && e.getSender().getId() == 1002) {
                rows++;
                muted += e.isMuted() ? 1 : 0;
            }
        }
        // Example: 3 rows with 0 muted give shown, 3 of 3 muted give muted, and 1 of 3 gives
        // mixed.
        return rows == 0 ? null : muted == 0 ? "shown" : muted == rows ? "muted" : "mixed";
    }

    @Test
    public void f5MuteForADurationUnmuteAndTheLimit() throws Exception {
        start();
        // Waiting for shown first means Home holds alice's rows unmuted, so the later muted and
        // shown waits see a real change.
        waitFor(() -> "shown".equals(aliceOnHome()));
        ProfileDialog d = followerProfile("alice");
        action(d, str(R.string.dialog_profile_action_mute, "alice"));
        // before is taken just ahead of picking the duration so it can bound the expiry.
        long before = System.currentTimeMillis();
        pick(str(R.string.mute_time_1h));
        // A timed mute is confirmed with a message naming the chosen duration.
        assertEquals(str(R.string.dialog_profile_mute_limited, str(R.string.mute_time_1h)), message());
        press(DialogButton.YES);
        assertTrue(shown(d, R.id.dialog_profile_mute));
        MuteEntry mute = MuteEntry.findByScreenName(context(), 1001, "alice");
        // 3600000 ms is one hour, so with before = T the expiry must lie between T + 3600000 and
        // the current time + 3600000.
        assertTrue(mute.getExpiresAt() >= before + 3600000 && mute.getExpiresAt() <= System.currentTimeMillis() + 3600000);
        waitFor(() -> "muted".equals(aliceOnHome()));

        // Unmuting needs no confirm: the mute mark hides at once and the stored entry remains but
        // is inactive.
        action(d, str(R.string.dialog_profile_action_destroy_mute, "alice"));
        assertFalse(shown(d, R.id.dialog_profile_mute));
        assertFalse(MuteEntry.findByScreenName(context(), 1001, "alice").isActive());
        waitFor(() -> "shown".equals(aliceOnHome()));

        // Fills storage with MAX_COUNT word mutes that use -1, the value this file gives active
        // entries, so the next user mute is refused.
        for (int i = 0; i < MuteEntry.MAX_COUNT; i++) {
            MuteEntry.saveMute(context(), new MuteEntry(1001, "word" + i, -1));
        }
        action(d, str(R.string.dialog_profile_action_mute, "alice"));
        assertEquals(str(R.string.dialog_profile_error_mute_count_over), message());
    }

    @Test
    public void muteLimitCountsActiveMutesAndSavingDropsOldInactiveOnes() throws Exception {
        // Worked through: i % 20 is 0 only for i = 0, 20 and 40. i = 0 gets 0 and i = 20 and 40
        // get a time one second past, so 3 of the 52 entries are inactive and 49 stay active with
        // -1.
        for (int i = 0; i < 52; i++) {
            // the oldest, the 21st and the 41st are no longer active: stopped (0) or run out
            long until = i % 20 != 0 ? -1 : i == 0 ? 0 : System.currentTimeMillis() - 1000;
            MuteEntry.saveMute(context(), new MuteEntry(1001, "word" + i, until));
        }
        // 49 active entries are under the limit, though 52 rows are stored.
        assertTrue(MuteEntry.isUnderLimit(context(), 1001));
        // At the limit a new mute takes the place of the oldest inactive ones, down to 49.
        MuteEntry.saveMute(context(), new MuteEntry(1001, 1005, "dave", -1));
        // Rows come back newest first: dave, saved last, is row 0, and word1 is last because
        // word0, the oldest inactive row, was dropped.
        MuteEntry[] rows = MuteEntry.getMutes(context(), 1001);
        assertEquals(MuteEntry.MAX_COUNT, rows.length);
        assertEquals("@dave", rows[0].getDisplayText());
        assertEquals("word1", rows[rows.length - 1].getDisplayText());
        // dave makes 50 active entries, and this shows that count is not under the limit.
        assertFalse(MuteEntry.isUnderLimit(context(), 1001));
        // Stopping an existing mute keeps its row.
        MuteEntry.saveMute(context(), new MuteEntry(1001, 1005, "dave", 0));
        assertEquals(MuteEntry.MAX_COUNT, MuteEntry.getMutes(context(), 1001).length);
        // One active entry fewer brings the account back under the limit.
        assertTrue(MuteEntry.isUnderLimit(context(), 1001));
    }

    @Test
    public void f6AddAUserAndYourselfToAList() throws Exception {
        start();
        lists();
        // The own profile menu offers adding standin_user to a list.
        ownMenu(str(R.string.tab_profile_submenu_add_to_list, "standin_user"));
        pick("friends");
        // List 101 is the one both adds target, and it reaches three members once standin_user has
        // joined.
        waitFor(() -> server().getUserListMembers(101, -1).size() == 3);

        ProfileDialog d = followerProfile("dave");
        action(d, str(R.string.action_add_list, "dave"));
        // No wait follows this add, because the size-4 wait at the end covers it.
        pick("friends");
        // A list deleted meanwhile (by another client) is reported.
        server().destroyUserList(102);
        action(d, str(R.string.action_add_list, "dave"));
        pick("secret");
        // The error comes from a background task, so the wait is for an AppDialog on top and
        // showing before message() is read.
        waitFor(() -> latestDialog() instanceof AppDialog && latestDialog().isShowing());
        assertEquals(str(R.string.action_add_list_error) + str(R.string.action_list_error_not_found), message());
        waitFor(() -> server().getUserListMembers(101, -1).size() == 4);
        StringBuilder members = new StringBuilder();
        for (twitter4j.User u : server().getUserListMembers(101, -1)) {
            members.append(u.getScreenName()).append(' ');
        }
        // Members are listed newest first, and the loop leaves a trailing space.
        assertEquals("dave standin_user bob alice ", members.toString());
    }

    @Test
    public void f7EditProfile() throws Exception {
        start();
        ownMenu(str(R.string.tab_profile_submenu_edit));
        ProfileEditDialog first = dialog(ProfileEditDialog.class);
        // Closing the first edit dialog must also clear the tab's profile menu, which is checked
        // next.
        first.findViewById(R.id.dialog_close_button).performClick();
        settle();
        assertFalse(first.isShowing());
        assertNull(activity.getProfileTab().getProfileMenu());
        ownMenu(str(R.string.tab_profile_submenu_edit));
        ProfileEditDialog d = dialog(ProfileEditDialog.class);
        assertEquals("Stand-in User", d.nameText.getText().toString());
        assertEquals("http://app.example/", d.urlText.getText().toString());
        // An empty name is refused with its own message before anything is sent.
        d.nameText.setText("");
        d.saveButton.performClick();
        assertEquals(str(R.string.dialog_profile_alert_messae_name_no_text), message());
        press(DialogButton.OK);
        d.nameText.setText("New Name");
        // A non-numeric port makes the URL malformed.
        d.urlText.setText("example.com:port");
        d.saveButton.performClick();
        assertEquals(str(R.string.dialog_profile_alert_messae_error_url), message());
        press(DialogButton.OK);

        d.urlText.setText("example.com/me");
        d.locationText.setText("Nagoya");
        d.descriptionText.setText("Bio");
        d.saveButton.performClick();
        waitFor(() -> !d.isShowing());
        // After saving, the tab reloads and shows the new name.
        waitFor(() -> text(profileTab(), R.id.tab_profile_name).equals("New Name"));
        twitter4j.User me = server().showUser(1001);
        assertEquals("New Name|http://example.com/me|Nagoya|Bio",
                me.getName() + "|" + me.getURL() + "|" + me.getLocation() + "|" + me.getDescription());
    }

    @Test
    public void profileEditChecks() throws Exception {
        start();
        ownMenu(str(R.string.tab_profile_submenu_edit));
        ProfileEditDialog d = dialog(ProfileEditDialog.class);
        // x is 161 'x' characters, made by replacing each NUL in new char[161].
        String x = new String(new char[161]).replace('\0', 'x');
        // Each field at its limit passes; the URL counts with the "http://" it is given.
        d.nameText.setText(x.substring(0, 20));
        d.locationText.setText(x.substring(0, 30));
        d.urlText.setText(x.substring(0, 93));
        d.descriptionText.setText(x.substring(0, 160));
        assertNull(d.validate());
        // The counter shows 160 minus the description length: 0 at 160 and -1 at 161.
        assertEquals("0", text(d.getWindow().getDecorView(), R.id.dialog_profile_edit_characters_remaining_text_view));
        d.descriptionText.setText(x);
        assertEquals(str(R.string.dialog_profile_alert_messae_description_limit, 160), d.validate());
        assertEquals("-1", text(d.getWindow().getDecorView(), R.id.dialog_profile_edit_characters_remaining_text_view));
        d.urlText.setText(x.substring(0, 94));
        // Each step leaves the earlier fields over their limits, so each new message shows that
        // field is checked ahead of them: name first, then location, URL and description.
        assertEquals(str(R.string.dialog_profile_alert_messae_web_limit, 100), d.validate());
        d.locationText.setText(x.substring(0, 31));
        assertEquals(str(R.string.dialog_profile_alert_messae_location_limit, 30), d.validate());
        d.nameText.setText(x.substring(0, 21));
        assertEquals(str(R.string.dialog_profile_alert_messae_name_limit, 20), d.validate());
        // A malformed URL is reported before anything else.
        d.nameText.setText("");
        d.urlText.setText("https://example.com:80x/");
        assertEquals(str(R.string.dialog_profile_alert_messae_error_url), d.validate());
    }

    /** Answers the crop of the picture with a 256 x 256 bitmap; returns the edit dialog showing it. */
    private ProfileEditDialog crop(Uri picture) throws Exception {
        // The crop request is the next started Intent, and it must carry the picture passed in and
        // ask for 256 pixels of width.
        Intent crop = started();
        assertEquals(picture, crop.getData());
        assertEquals(256, crop.getIntExtra("outputX", 0));
        // The crop answer returns the picture as a Bitmap in the data extra, sized as requested.
        answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
        ProfileEditDialog edit = dialog(ProfileEditDialog.class);
        // imageBytes being set shows that the dialog took in the cropped picture.
        assertNotNull(edit.imageBytes);
        return edit;
    }

    private void save(ProfileEditDialog edit, String image) throws Exception {
        edit.saveButton.performClick();
        waitFor(() -> !edit.isShowing());
        // The upload can finish after the dialog closes, so this waits for the server's image URL
        // to end with the expected name.
        waitFor(() -> server().showUser(1001).getProfileImageURL().endsWith(image));
    }

    @Test
    public void f8ProfileImageFromCameraAndGallery() throws Exception {
        start();
        ownMenu(str(R.string.tab_profile_submenu_edit));
        ProfileEditDialog d = dialog(ProfileEditDialog.class);
        // With external storage removed, the icon button refuses with a no-mount message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        d.iconEditButton.performClick();
        assertEquals(str(R.string.dialog_message_error_no_mounted_dlg_load_image), message());
        press(DialogButton.OK);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The name typed here is checked again after the camera returns.
        d.nameText.setText("Picture Name");
        d.iconEditButton.performClick();
        pick(str(R.string.dialog_profile_edit_camera));
        // The camera goes through a chooser, and the capture Intent itself sits in EXTRA_INTENT.
        Intent chooser = started();
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The chooser answers with no data, and the crop must then use the EXTRA_OUTPUT Uri that
        // was given to the camera.
        answer(chooser, Activity.RESULT_OK, null);
        ProfileEditDialog edit = crop(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The dialog closed while the camera ran; its text came back with it.
        assertEquals("Picture Name", edit.nameText.getText().toString());
        // Each upload gets its own name: up1 for the camera picture and up2 for the gallery one.
        save(edit, "/up1_normal.png");
        assertEquals("Picture Name", server().showUser(1001).getName());

        ownMenu(str(R.string.tab_profile_submenu_edit));
        dialog(ProfileEditDialog.class).iconEditButton.performClick();
        pick(str(R.string.dialog_profile_edit_gallery));
        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = picture(null);
        answer(pick, Activity.RESULT_OK, new Intent().setData(picture));
        save(crop(picture), "/up2_normal.png");
    }

    @Test
    public void f9BackgroundImageColourAndTiling() throws Exception {
        start();
        // standin_user has no background image yet, so there is nothing to load.
        ownMenu(str(R.string.tab_profile_submenu_edit_bg));
        assertEquals(str(R.string.dialog_bg_image_get_failed), message());
        press(DialogButton.OK);
        // The failure message shows over the edit dialog, which the tab keeps as its sub menu and
        // which is fetched from there directly.
        BgImageEditDialog d = activity.getProfileTab().getSubMenu();
        d.findViewById(R.id.dialog_bg_image_edit_select_image).performClick();
        pick(str(R.string.dialog_profile_edit_gallery));
        answer(started(), Activity.RESULT_OK, new Intent().setData(picture(null)));
        BgImageEditDialog bg = dialog(BgImageEditDialog.class);
        // Save is enabled once the gallery picture has come in.
        assertTrue(bg.findViewById(R.id.dialog_bg_image_edit_save_button).isEnabled());

        // Turns tiling on, which the server reports after the save.
        bg.findViewById(R.id.dialog_bg_image_edit_tile).performClick();
        bg.findViewById(R.id.dialog_bg_image_edit_color).performClick();
        ColorPickerDialog picker = dialog(ColorPickerDialog.class);
        // The picker's first content child is the wheel view that receives the touches.
        View wheel = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The top of the hue ring is half way from green to yellow.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // x is the centre and y lies 6% of the width down, near the top of the ring; DOWN then
            // UP makes one tap.
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, wheel.getWidth() / 2f, wheel.getWidth() * 0.06f, 0));
        }
        // Back closes the picker and keeps the colour that was picked.
        picker.onBackPressed();
        settle();
        assertFalse(picker.isShowing());
        assertEquals("80ff00", bg.getColorHex());
        bg.findViewById(R.id.dialog_bg_image_edit_save_button).performClick();
        waitFor(() -> !bg.isShowing());
        twitter4j.User me = server().showUser(1001);
        assertTrue(me.isProfileBackgroundTiled());
        assertTrue(me.getProfileBackgroundImageURL().endsWith("/up1.png"));
        // The colour is also stored in the account's preferences under bgcolor.
        assertEquals("80ff00", Account.loadAccounts(context()).get(0).getPreferences(context()).getString("bgcolor", null));

        // The page reloads the profile 3 seconds later. Opened again, the dialog loads the saved
        // picture; without tiling it is sent back as it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Waits for the reloaded account to carry the new background URL, so the dialog opened
        // next can load it.
        waitFor(() -> Account.loadAccounts(context()).get(0).getProfileBackgroundImageURL().endsWith("/up1.png"));
        ownMenu(str(R.string.tab_profile_submenu_edit_bg));
        BgImageEditDialog again = dialog(BgImageEditDialog.class);
        waitFor(() -> again.findViewById(R.id.dialog_bg_image_edit_save_button).isEnabled());
        // Tapping tile again turns tiling off before the second save.
        again.findViewById(R.id.dialog_bg_image_edit_tile).performClick();
        again.findViewById(R.id.dialog_bg_image_edit_save_button).performClick();
        waitFor(() -> !again.isShowing());
        assertFalse(server().showUser(1001).isProfileBackgroundTiled());
        assertTrue(server().showUser(1001).getProfileBackgroundImageURL().endsWith("/up2.png"));
    }
}
