/*
 * Tests that the tweet and message detail dialogs, opened by tapping rows of the main screen, turn
 * each button, menu item and link into the right composer text, confirmation, started intent, new
 * timeline page or server change. Each test first calls home() to build the activity and wait for
 * the home rows, and some post through TwitterStandIn beforehand so the new tweet is among the
 * loaded rows. After a tap, asynchronous results are awaited with waitFor before asserting. The UI
 * is checked through the dialogs and rows, and the server side through the signed-in twitter
 * client kept by DetailTest.
 */
package jp.norrato.jigtwi.android.tweetdetail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.profile.ProfileDialog;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetAdapter;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.users.UsersTab;
import jp.norrato.jigtwi.android.view.DialogButton;
import stubs.server.TwitterStandIn;
import twitter4j.User;

/**
 * The tweet detail, opened from a row of the main screen, against the stand-in, and
 * the rules they rest on.
 */
public class TweetDetailJobsTest extends DetailTest {

    /**
     * Prefix of alice's public tweet "Shipping a fix today #android"; row() and tapRow() match
     * rows by prefix, so this finds that one row.
     */
    static final String A5 = "Shipping a fix";

    /**
     * Uses the one-argument getTab with the HOME ordinal, unlike rows(), which passes the account
     * id; after an action opens a conversation, user timeline or search, the tests read that new
     * timeline here.
     */
    TweetTimeline homeTop() {
        return (TweetTimeline) activity.getTab(TabType.HOME.ordinal());
    }

    /**
     * The multi button's label switches between delete, retweet and delete-retweet, as c3 and
     * buttonsForOwnOthersAndProtectedTweets check.
     */
    String multiButton(Dialog d) {
        return ((Button) d.findViewById(R.id.tweet_detail_multi_button)).getText().toString();
    }

    @Test
    public void c1DetailOpensFromRowAndFromTweetUrl() throws Exception {
        // get() throws if bob has no tweet containing "3pm", failing the test before anything is
        // posted; the link to it is posted before home() so the new tweet is in the first load.
        long b4 = twitter.getUserTimeline("bob").stream().filter(s -> s.getText().contains("3pm")).findFirst().get().getId();
        TwitterStandIn.postAs("alice", "Did you see https://twitter.com/bob/status/" + b4 + " ?");
        home();
        Dialog d = tapRow(TabType.HOME, "Did you see");
        assertTrue(d instanceof TweetDetailDialog2 && d.isShowing());
        assertEquals("@alice", ((TextView) d.findViewById(R.id.include_dialog_tweet_detaial_username_screen_name)).getText().toString());
        // Opening the linked tweet needs a fetch, so the wait asks for a detail dialog other than
        // d, which stays the latest dialog until then.
        tapLink(d, R.id.balloon, "twitter.com/bob");
        waitFor(() -> latestDialog() instanceof TweetDetailDialog2 && latestDialog() != d);
        // The second dialog must show exactly the tweet the link pointed at, b4.
        assertEquals(b4, ((TweetDetailDialog) latestDialog()).tweet.getTweetId());
    }

    @Test
    public void c2ReplyAndReplyAllPostWithInReplyTo() throws Exception {
        // The author comes first and then each name in order, so "@ali" is kept beside "@alice"
        // rather than taken as the same name.
        TwitterStandIn.postAs("alice", "@ali @bob lunch?");
        home();
        // all: a name that begins one already addressed is kept
        click(tapRow(TabType.HOME, "@ali @bob lunch?"), R.id.tweet_detail_reply_button);
        pick(1);
        assertEquals("@alice @ali @bob ", composed());
        discard();
        // Kept before replying so its id can be compared with the in-reply-to id of the tweet that
        // is sent.
        TimelineElement b4 = row(TabType.HOME, "@alice @standin_user meeting");
        click(tapRow(TabType.HOME, "@alice @standin_user meeting"), R.id.tweet_detail_reply_button);
        pick(0); // the author
        assertEquals("@bob ", composed());
        discard();
        click(tapRow(TabType.HOME, "@alice @standin_user meeting"), R.id.tweet_detail_reply_button);
        pick(1); // all
        // bob wrote this row; replying to all adds alice while standin_user, the signed-in user,
        // is left out.
        assertEquals("@bob @alice ", composed());
        send();
        // latestOwnTweet waits until the user timeline holds more than 3 tweets and takes the
        // newest one, the reply just sent.
        assertEquals(b4.getTweetId(), latestOwnTweet().getInReplyToStatusId());
    }

    @Test
    public void c3RetweetUndoAndDeleteAfterConfirm() throws Exception {
        home();
        TimelineElement a5 = row(TabType.HOME, A5);
        click(tapRow(TabType.HOME, A5), R.id.tweet_detail_multi_button);
        // Retweeting asks for confirmation first; the row element changes only after the answer is
        // YES.
        press(DialogButton.YES);
        waitFor(() -> a5.isRetweetedByMe());
        assertTrue(twitter.showStatus(a5.getTweetId()).isRetweeted());

        Dialog d = tapRow(TabType.HOME, A5);
        // Once retweeted, the same button offers to undo the retweet.
        assertEquals(activity.getString(R.string.tweet_detail_delete_retweet), multiButton(d));
        click(d, R.id.tweet_detail_multi_button);
        press(DialogButton.YES);
        waitFor(() -> !a5.isRetweetedByMe());
        assertFalse(twitter.showStatus(a5.getTweetId()).isRetweeted());

        // The id is read now because after the delete the row is gone and row() returns null.
        long m3 = row(TabType.HOME, "Testing search").getTweetId();
        click(tapRow(TabType.HOME, "Testing search"), R.id.tweet_detail_multi_button);
        press(DialogButton.YES);
        waitFor(() -> row(TabType.HOME, "Testing search") == null);
        assertTrue(twitter.getUserTimeline().stream().noneMatch(s -> s.getId() == m3));
    }

    @Test
    public void c4FavouriteAndUnfavourite() throws Exception {
        home();
        TimelineElement a5 = row(TabType.HOME, A5);
        click(tapRow(TabType.HOME, A5), R.id.tweet_detail_favorite_button);
        waitFor(() -> a5.isFavorited());
        assertTrue(twitter.showStatus(a5.getTweetId()).isFavorited());
        // latestDialog() is still the detail dialog, as alreadyFavouritedCountsAsFavourited also
        // asserts, so a second tap on the same button undoes the favourite.
        click(latestDialog(), R.id.tweet_detail_favorite_button);
        waitFor(() -> !a5.isFavorited());
        assertFalse(twitter.showStatus(a5.getTweetId()).isFavorited());
    }

    @Test
    public void c5QuoteAsRtQtUrlAndShare() throws Exception {
        home();
        TimelineElement a5 = row(TabType.HOME, A5);
        click(tapRow(TabType.HOME, A5), R.id.tweet_detail_quote_button);
        pick(0);
        // Quote item 0 builds " RT @author: text" with a leading space, leaving the cursor room
        // for the user's own words.
        assertEquals(" RT @alice: Shipping a fix today #android", composed());
        latestDialog().dismiss();

        click(tapRow(TabType.HOME, A5), R.id.tweet_detail_quote_button);
        pick(1);
        assertEquals(" QT @alice: Shipping a fix today #android", composed());
        send();
        // A QT is sent as a reply: its in-reply-to id is the quoted tweet's id.
        assertEquals(a5.getTweetId(), latestOwnTweet().getInReplyToStatusId());

        click(tapRow(TabType.HOME, A5), R.id.tweet_detail_quote_button);
        pick(2);
        // Item 2 quotes only the tweet's http URL, built from the author's name and the tweet id.
        assertEquals(" http://twitter.com/alice/status/" + a5.getTweetId(), composed());
        latestDialog().dismiss();

        click(tapRow(TabType.HOME, A5), R.id.tweet_detail_quote_button);
        pick(3);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Item 3 starts an ACTION_SEND whose text ends with a newline, the tweet text, a blank
        // line and the same URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nShipping a fix today #android\n\nhttp://twitter.com/alice/status/" + a5.getTweetId()));
    }

    @Test
    public void protectedTweetIsNotQuotedButItsUrlIs() throws Exception {
        home();
        // carol's protected tweet refuses items 0, 1 and 3; the share item has its own message,
        // and each round closes both the message and the detail.
        for (int pos : new int[] {0, 1, 3}) {
            click(tapRow(TabType.HOME, "Only my followers"), R.id.tweet_detail_quote_button);
            pick(pos);
            assertEquals(activity.getString(pos == 3 ? R.string.dialog_message_quote_share : R.string.dialog_message_quote), message());
            press(DialogButton.OK);
            latestDialog().dismiss();
        }
        // None of the refused items may have started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(tapRow(TabType.HOME, "Only my followers"), R.id.tweet_detail_quote_button);
        pick(2);
        // Only the URL item still works for a protected tweet.
        assertTrue(composed().startsWith(" http://twitter.com/carol/status/"));
    }

    @Test
    public void c6ConversationTab() throws Exception {
        home();
        // "@bob sure" answers bob's "meeting at 3pm" tweet, so the detail offers the conversation
        // button.
        click(tapRow(TabType.HOME, "@bob sure"), R.id.tweet_detail_conversation_button);
        TweetTimeline conv = homeTop();
        assertEquals(TimelineType.CONVERSATION, conv.getTimelineType());
        // The conversation loads asynchronously into exactly two rows: the reply and, as item 1,
        // the tweet it answers.
        waitFor(() -> conv.getAdapter() != null && conv.getAdapter().getCount() == 2);
        assertTrue(((TimelineElement) conv.getAdapter().getItem(1)).getText().contains("meeting at 3pm"));
    }

    @Test
    public void c7OpenInBrowser() throws Exception {
        home();
        TimelineElement a5 = row(TabType.HOME, A5);
        click(tapRow(TabType.HOME, A5), R.id.dialog_tweet_detail_twitbird_button);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The browser button opens an https mobile.twitter.com URL, unlike the http URL used when
        // quoting.
        assertEquals("https://mobile.twitter.com/alice/status/" + a5.getTweetId(), view.getDataString());
    }

    @Test
    public void c8RetweetersList() throws Exception {
        home();
        activity.findViewById(R.id.profileTabButton).performClick();
        waitFor(() -> activity.getProfileTab() != null);
        // The retweets-of-me list replaces the profile page, and its first row is one of the
        // user's tweets that others retweeted.
        activity.getProfileTab().findViewById(R.id.tab_profile_retweets_of_me).performClick();
        settle();
        TweetAdapter mine = ((TweetTimeline) activity.getTab(TabType.PROFILE.ordinal())).getAdapter();
        waitFor(() -> mine.getCount() > 0);
        Dialog d = tapRow(mine, (TimelineElement) mine.getItem(0));
        // The retweet footer link opens a UsersTab of the retweeters in the profile tab, where bob
        // is the only one.
        tapLink(d, R.id.tweet_detail_footer_retweet, "");
        UsersTab retweeters = (UsersTab) activity.getTab(TabType.PROFILE.ordinal());
        waitFor(() -> retweeters.getAdapter() != null && retweeters.getAdapter().getCount() == 1);
        assertEquals("bob", ((User) retweeters.getAdapter().getItem(0)).getScreenName());
    }

    @Test
    public void c9UserMenu() throws Exception {
        home();
        // Tapping the author's icon opens a user sub menu: timeline, profile, tweet to, and tweets
        // to the user.
        click(tapRow(TabType.HOME, A5), R.id.dialog_detail_lineaerlayout_icon);
        pick(0);
        // Item 0 puts alice's user timeline on top of the home tab.
        assertEquals(TimelineType.USER_TL, homeTop().getTimelineType());
        assertEquals("alice", homeTop().getUser().getScreenName());

        click(tapRow(TabType.HOME, A5), R.id.dialog_detail_lineaerlayout_icon);
        pick(1);
        // The profile dialog is loaded asynchronously, so it is awaited rather than asserted at
        // once.
        waitFor(() -> latestDialog() instanceof ProfileDialog);
        latestDialog().dismiss();

        click(tapRow(TabType.HOME, A5), R.id.dialog_detail_lineaerlayout_icon);
        pick(2);
        assertEquals("@alice ", composed());
        latestDialog().dismiss();

        click(tapRow(TabType.HOME, A5), R.id.dialog_detail_lineaerlayout_icon);
        pick(3);
        // Item 3 searches for tweets addressed to alice with the "to:" query.
        assertEquals("to:alice", homeTop().getSearchQuery());
    }

    @Test
    public void c10ThumbnailImageMenuAndLinks() throws Exception {
        home();
        tapThumbnail();
        assertTrue(latestDialog() instanceof SubMenuDialog);
        pick(0);
        // Item 0 of the image menu opens the image's t.co link in a viewer.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://t.co/"));
        tapThumbnail();
        pick(1);
        // Item 1 quotes the photo URL of bob's tweet: status id, then "/photo/1".
        assertTrue(composed().matches(" https://twitter.com/bob/status/\\d+/photo/1"));
        latestDialog().dismiss();
        tapThumbnail();
        pick(2);
        // Item 2 saves the image and reports it with a toast; this relies on the storage state set
        // in signedIn.
        assertEquals(activity.getString(R.string.toast_save_image), ShadowToast.getTextOfLatestToast());
        latestDialog().dismiss();

        // a link in the text is handled as in a row, and the detail closes
        Dialog d = tapRow(TabType.HOME, "Reading the docs");
        tapLink(d, R.id.balloon, "docs.company.example");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Handling a link in the text also closes the detail dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void c11DirectMessageReplyAndDelete() throws Exception {
        home();
        activity.findViewById(R.id.dmTabButton).performClick();
        // The DM tab loads its rows asynchronously, so both the adapter and the row are awaited.
        waitFor(() -> rows(TabType.DM) != null && row(TabType.DM, "Hi! Are you coming") != null);
        click(tapRow(TabType.DM, "Hi! Are you coming"), R.id.direct_message_detail_reply_button);
        // Replying from a message opens a new-message dialog addressed to the sender.
        assertTrue(((TextView) latestDialog().findViewById(R.id.new_dm_send_to_text)).getText().toString().contains("alice"));
        latestDialog().dismiss();

        click(tapRow(TabType.DM, "Hi! Are you coming"), R.id.direct_message_detail_delete_button);
        press(DialogButton.YES);
        waitFor(() -> row(TabType.DM, "Hi! Are you coming") == null);
        // After YES the row goes and the server no longer lists any message starting "Hi!".
        assertTrue(twitter.getDirectMessages(50).stream().noneMatch(m -> m.getText().startsWith("Hi!")));
    }

    /** Reply prefixes: a retweet goes to its original author, the own name is never addressed. */
    @Test
    public void replyPrefixSkipsOwnNameAndGoesToRetweetedAuthor() throws Exception {
        home();
        // alice's tweet names only standin_user besides her, so the reply names alice alone.
        click(tapRow(TabType.HOME, "@standin_user have you tried"), R.id.tweet_detail_reply_button);
        assertEquals("@alice ", composed());
        discard();

        TimelineElement rt = null;
        // The loop keeps the last retweet whose getRtUser is bob; if none is found rt stays null
        // and tapRow fails.
        for (int i = 0; i < rows(TabType.HOME).getCount(); i++) {
            TimelineElement e = (TimelineElement) rows(TabType.HOME).getItem(i);
            rt = e.isRT() && e.getRtUser().getScreenName().equals("bob") ? e : rt;
        }
        click(tapRow(rows(TabType.HOME), rt), R.id.tweet_detail_reply_button);
        assertEquals("@bob ", composed());
        send();
        // The reply is addressed to getRtUser's name and answers getRtId, not the id of the
        // retweet row.
        assertEquals(rt.getRtId(), latestOwnTweet().getInReplyToStatusId());
    }

    /** Own tweets offer delete, others' retweet; the lock and the conversation button show where they apply. */
    @Test
    public void buttonsForOwnOthersAndProtectedTweets() throws Exception {
        home();
        Dialog d = tapRow(TabType.HOME, "Testing search");
        // standin_user's own tweet offers delete.
        assertEquals(activity.getString(R.string.tweet_detail_delete), multiButton(d));
        d.dismiss();
        d = tapRow(TabType.HOME, A5);
        assertEquals(activity.getString(R.string.tweet_detail_retweet), multiButton(d));
        // For a public tweet the lock keeps its place (INVISIBLE), while the conversation button
        // of a tweet that answers nothing is GONE.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.tweet_locked_icon).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tweet_detail_conversation_button).getVisibility());
        d.dismiss();
        d = tapRow(TabType.HOME, "Only my followers");
        // carol's protected tweet shows the lock.
        assertEquals(View.VISIBLE, d.findViewById(R.id.tweet_locked_icon).getVisibility());
        d.dismiss();
        d = tapRow(TabType.HOME, "@bob sure");
        assertEquals(View.VISIBLE, d.findViewById(R.id.tweet_detail_conversation_button).getVisibility());
    }

    /** A tweet or message deleted meanwhile: each action reports "not found". */
    @Test
    public void errorAnswersForDeletedTweetsAndMessages() throws Exception {
        // m3 is standin_user's own tweet; alice links to it so a link to a deleted tweet can be
        // tapped later.
        long m3 = twitter.getUserTimeline().stream().filter(s -> s.getText().startsWith("Testing search")).findFirst().get().getId();
        TwitterStandIn.postAs("alice", "Nice one https://twitter.com/standin_user/status/" + m3);
        home();
        Dialog d = tapRow(TabType.HOME, "Testing search");
        // The tweet is deleted on the server after the detail is open, so the dialog still holds
        // it.
        twitter.destroyStatus(m3);
        click(d, R.id.tweet_detail_favorite_button);
        waitFor(() -> latestDialog() != d);
        // The error message is the action's error text followed by the not-found text, with
        // nothing between them.
        assertEquals(activity.getString(R.string.tweet_detail_dialog_error_favorite) + activity.getString(R.string.tweet_detail_dialog_error_not_found), message());
        press(DialogButton.OK);
        click(d, R.id.tweet_detail_multi_button);
        press(DialogButton.YES);
        // The delete error comes after the confirmation and a server call, so it is awaited by its
        // prefix.
        waitFor(() -> message().startsWith(activity.getString(R.string.tweet_detail_dialog_error_delete)));
        assertTrue(message().endsWith(activity.getString(R.string.tweet_detail_dialog_error_not_found)));
        press(DialogButton.OK);
        d.dismiss();

        tapLink(tapRow(TabType.HOME, "Nice one"), R.id.balloon, "twitter.com/standin_user");
        waitFor(() -> latestDialog().findViewById(R.id.dialog_app_message) != null);
        // Fetching a linked tweet that no longer exists uses a second not-found text.
        assertEquals(activity.getString(R.string.tweet_detail_dialog_error_get_tweet) + activity.getString(R.string.tweet_detail_dialog_error_not_found_2), message());
        press(DialogButton.OK);

        activity.findViewById(R.id.dmTabButton).performClick();
        waitFor(() -> rows(TabType.DM) != null && row(TabType.DM, "Hi! Are you coming") != null);
        Dialog dm = tapRow(TabType.DM, "Hi! Are you coming");
        // The message is deleted on the server while its detail dialog is still open.
        twitter.destroyDirectMessage(row(TabType.DM, "Hi! Are you coming").getTweetId());
        click(dm, R.id.direct_message_detail_delete_button);
        press(DialogButton.YES);
        String error = activity.getString(R.string.dm_detail_dialog_error_delete);
        waitFor(() -> message().startsWith(error));
        assertEquals(error + activity.getString(R.string.dm_detail_dialog_error_not_found), message());
        // A failed delete leaves the message detail open.
        assertTrue(dm.isShowing());
    }

    /** "Already favorited" from the server counts as done: no error, the row shows the star. */
    @Test
    public void alreadyFavouritedCountsAsFavourited() throws Exception {
        home();
        TimelineElement a5 = row(TabType.HOME, A5);
        Dialog d = tapRow(TabType.HOME, A5);
        // The tweet is favourited on the server behind the app's back, so the app's favourite call
        // meets an already-favourited answer.
        twitter.createFavorite(a5.getTweetId());
        click(d, R.id.tweet_detail_favorite_button);
        waitFor(() -> a5.isFavorited());
        assertFalse(d.isShowing());
        // The detail closes as on success and no error dialog is opened on top of it.
        assertSame(d, latestDialog());
    }
}
