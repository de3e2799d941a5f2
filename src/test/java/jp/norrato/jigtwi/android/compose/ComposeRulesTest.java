/*
 * Checks the compose rules through the real dialogs of a started TabViewActivity: drafts kept per
 * account and per tweet type, the footer's effect on the count and on the sent text, a send
 * refused as a duplicate, direct-message length checks, and the trimmed hashtag and mention
 * history. Helpers such as open, newTweet, edit, remaining, find and waitFor come from AppTest and
 * from ComposeJobsTest through its static import. settings writes per-account preferences before
 * the screen is opened.
 */
package jp.norrato.jigtwi.android.compose;

import static jp.norrato.jigtwi.android.compose.ComposeJobsTest.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.DummyUser;
import jp.norrato.jigtwi.android.view.DialogButton;
import stubs.server.TwitterStandIn;

/** The rules section D rests on: drafts, the footer, length modes, send errors and the history tables. */
public class ComposeRulesTest extends AppTest {

    /**
     * Writes one preference into the SharedPreferences file named by the account id in decimal,
     * e.g. "1001". A Boolean goes in with putBoolean, and any other value is cast to String, so
     * another type throws ClassCastException. commit writes synchronously, so the value is in
     * place before the test goes on.
     */
    static void settings(long accountId, String key, Object value) {
        android.content.SharedPreferences.Editor e = context().getSharedPreferences(Long.toString(accountId), Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            e.putString(key, (String) value);
        }
        e.commit();
    }

    @Test
    public void draftIsKeptPerAccountAndReplyDraftApart() throws Exception {
        signIn(1001);
        signIn(1002);
        TabViewActivity a = open(null);
        TweetSendingDialog d = newTweet(a);
        edit(d).setText("alice's draft");
        // Closing with the close button leaves the text stored as this account's draft, which the
        // later newTweet call brings back.
        d.findViewById(R.id.dialog_close_button).performClick();

        // the other account has a draft of its own
        d = new TweetSendingDialog(a, a, a.getAccount(1001), "", TweetType.NEW);
        // A new dialog for account 1001 starts empty, so the draft typed above belongs to the
        // account that newTweet uses, not to every account.
        assertEquals("", d.getText());
        edit(d).setText("standin's draft");
        // Typing into the 1001 dialog leaves the other account's draft unchanged.
        assertEquals("alice's draft", newTweet(a).getText());

        // a reply keeps its own draft and puts new mentions in front of it; a share leaves both alone
        Account alice = a.getAccount(1002);
        d = new TweetSendingDialog(a, a, alice, "@bob ", TweetType.REPLY);
        edit(d).setText("@bob see you");
        d = new TweetSendingDialog(a, a, alice, "@carol ", TweetType.REPLY);
        // The stored reply draft "@bob see you" keeps its text, and the new prefix "@carol " is
        // put in front of it.
        assertEquals("@carol @bob see you", d.getText());
        new TweetSendingDialog(a, a, alice, "shared", TweetType.SHARE);
        // As these asserts show, the Account holds the new-tweet draft in getHomeCursor and the
        // reply draft in getMentionsCursor, and the SHARE dialog changed neither.
        assertEquals("alice's draft", alice.getHomeCursor());
        assertEquals("@carol @bob see you", alice.getMentionsCursor());
    }

    @Test
    public void footerIsCountedSentAndDroppedOnRequest() throws Exception {
        signIn(1001);
        settings(1001, "preference_enable_footer_key", true);
        settings(1001, "preference_footer_text_key", "#jigtwi");
        TabViewActivity a = open(null);
        TweetSendingDialog d = newTweet(a);
        // " #jigtwi": a space is put before a footer that has none
        assertEquals("132", remaining(d));
        edit(d).setText("RT @bob: Coffee time");
        // 120 is 140 minus only this text's 20 characters, so for this text the footer's 8
        // characters are not counted.
        assertEquals("120", remaining(d));
        edit(d).setText("Tweet with a footer");
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        // The posted text is the typed text plus " #jigtwi", the same space and footer that were
        // counted.
        waitFor(() -> find(a, TabType.HOME, e -> e.getText().equals("Tweet with a footer #jigtwi")) != null);

        // over 140 only with the footer: the user may send it without
        String long135 = new String(new char[135]).replace('\0', 'y');
        d = newTweet(a);
        // 135 characters fit in 140 alone, but with the 8-character footer they make 143, so the
        // send raises the footer alert instead of posting.
        edit(d).setText(long135);
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        assertEquals(a.getString(R.string.tweet_sending_characters_remaining_alert_footer_message), message(latestDialog()));
        press(latestDialog(), DialogButton.YES);
        // YES sends the text without the footer, so the home row must equal the 135 characters
        // exactly.
        waitFor(() -> find(a, TabType.HOME, e -> e.getText().equals(long135)) != null);
    }

    @Test
    public void tweetRefusedByTwitterReopensForRetry() throws Exception {
        signIn(1001);
        TabViewActivity a = open(null);
        TweetSendingDialog d = newTweet(a);
        edit(d).setText("Coffee time");
        TwitterStandIn.postAs("standin_user", "Coffee time");
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        waitFor(() -> latestDialog() != d);
        // The alert text is the general error string followed by the duplicate-specific one.
        assertEquals(a.getString(R.string.tweet_sending_aleart_error) + a.getString(R.string.tweet_sending_aleart_error_duplicate),
                message(latestDialog()));
        press(latestDialog(), DialogButton.OK);
        // After OK the compose dialog is still showing with its text intact, ready for a retry.
        assertTrue(d.isShowing());
        assertEquals("Coffee time", d.getText());
    }

    @Test
    public void directMessageCountsLinksShortButChecksThemInFull() throws Exception {
        signIn(1001);
        TabViewActivity a = open(null);
        DirectMessageDialog dm = new DirectMessageDialog(a, a, a.getAccount(1001), new DummyUser("bob"));
        a.setDialog(dm);
        dm.show();
        // In full the text is 100 + 1 + 20 + 40 = 161 characters, and the 60-character link is
        // counted short.
        String text = new String(new char[100]).replace('\0', 'z') + " https://twitter.com/" + new String(new char[40]).replace('\0', 'p');
        ((EditText) dm.findViewById(R.id.new_dm_edit_text)).setText(text);
        // 100 + 1 + 23 for the link (help/configuration)
        assertEquals("16", ((TextView) dm.findViewById(R.id.new_dm_characters_remaining_text_view)).getText().toString());
        // The counter shows 16 left, but sending is refused because the full text is 161
        // characters, over 140, and the dialog stays open.
        dm.findViewById(R.id.new_dm_send_button).performClick();
        assertEquals(a.getString(R.string.tweet_sending_characters_remaining_alert_dm_message), message(latestDialog()));
        assertTrue(dm.isShowing());
        // an empty message is refused too
        ((EditText) dm.findViewById(R.id.new_dm_edit_text)).setText("");
        dm.findViewById(R.id.new_dm_send_button).performClick();
        assertEquals(a.getString(R.string.new_dm_characters_remaining_alert_no_text), message(latestDialog()));
    }

    @Test
    public void historyKeepsTheTwentyNewestPerTableAndAccount() {
        Context c = context();
        // Before anything is saved in this test, the newest hashtag entry is already
        // "#jigtwi_android".
        assertEquals("#jigtwi_android", HashtagEntry.loadRecent(c)[0].getHashtag());
        StringBuilder tags = new StringBuilder();
        StringBuilder names = new StringBuilder();
        // Builds " #tag0" to " #tag21" and " @user0" to " @user21", 22 entries each, two more than
        // the tables keep.
        for (int i = 0; i < 22; i++) {
            tags.append(" #tag").append(i);
            names.append(" @user").append(i);
        }
        HashtagEntry.saveHashtagsFromText(c, tags.toString());
        // Saving "#tag5" again moves it to the newest place rather than adding a second row.
        HashtagEntry.saveHashtagsFromText(c, "again #tag5");
        List<String> got = new ArrayList<>();
        for (HashtagEntry e : HashtagEntry.loadRecent(c)) {
            got.add(e.getHashtag());
        }
        assertEquals(20, got.size());
        // Newest first: #tag5, then #tag21 down to #tag6, then #tag4, #tag3 and #tag2, which makes
        // 20, so #tag1, #tag0 and the starting entry are dropped.
        assertEquals("#tag5", got.get(0));
        assertEquals("#tag21", got.get(1));
        assertFalse(got.contains("#tag1"));

        ReplyEntry.saveUserMentions(c, 1001, names.toString());
        ReplyEntry[] mine = ReplyEntry.loadRecent(c, 1001);
        assertEquals(20, mine.length);
        // Later names in one text count as newer, so the 20 kept run from @user21 down to @user2,
        // and @user1 and @user0 are dropped.
        assertEquals("@user21", mine[0].getScreenName());
        assertEquals("@user2", mine[19].getScreenName());
        // Saving for account 1001 leaves the table of account 1002 alone, with its single
        // "@jigtwi_android" row.
        ReplyEntry[] other = ReplyEntry.loadRecent(c, 1002);
        assertEquals(1, other.length);
        assertEquals("@jigtwi_android", other[0].getScreenName());
    }
}
