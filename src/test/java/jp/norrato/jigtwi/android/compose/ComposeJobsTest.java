package jp.norrato.jigtwi.android.compose;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.LoginActivity;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.imgview.SimpleImageViewDialog;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TweetAdapter;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;

/** Compose, direct messages, multi-reply, share, invite and support, run as a user would. */
public class ComposeJobsTest extends AppTest {

    /**
     * Returns only once the home adapter has at least one row and "short_url_length" is stored in
     * the tco_pref preferences, so remaining-count checks see the server's link length rather than
     * the app default; a null intent opens the plain main screen.
     */
    static TabViewActivity open(Intent intent) throws Exception {
        TabViewActivity a = Robolectric.buildActivity(TabViewActivity.class, intent).setup().get();
        waitFor(() -> timeline(a, TabType.HOME).getAdapter() != null && timeline(a, TabType.HOME).getAdapter().getCount() > 0
                && context().getSharedPreferences("tco_pref", 0).contains("short_url_length"));
        return a;
    }

    /**
     * Indexes tabs by the enum ordinal, so this holds only while the activity's tab order matches
     * TabType's declaration order.
     */
    static TweetTimeline timeline(TabViewActivity a, TabType type) {
        return (TweetTimeline) a.getTab(type.ordinal());
    }

    /**
     * Tapping the new-tweet footer shows the dialog synchronously, which is why the latest dialog
     * can be cast straight away.
     */
    static TweetSendingDialog newTweet(TabViewActivity a) {
        footer(a, R.id.tabview_bottom_new_button_layout);
        return (TweetSendingDialog) latestDialog();
    }

    static EditText edit(Dialog d) {
        return (EditText) d.findViewById(R.id.tweet_sending_edit_text);
    }

    static String remaining(Dialog d) {
        return ((TextView) d.findViewById(R.id.tweet_sending_characters_remaining_text_view)).getText().toString();
    }

    /**
     * Skips blank elements and returns null on a missing adapter instead of failing, so it can sit
     * inside waitFor conditions that poll until the tweet appears.
     */
    static TimelineElement find(TabViewActivity a, TabType type, Predicate<TimelineElement> p) {
        TweetAdapter ad = timeline(a, type).getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            TimelineElement e = (TimelineElement) ad.getItem(i);
            if (!e.isBlank() && p.test(e)) {
                return e;
            }
        }
        return null;
    }

    /** Scrolls the page's list to the first row the predicate accepts and returns that row's view. */
    static View row(TabViewActivity a, TabType type, Predicate<TimelineElement> p) {
        ListView list = (ListView) timeline(a, type).getView().findViewById(R.id.ptr_list);
        for (int pos = 0; pos < list.getCount(); pos++) {
            Object item = list.getItemAtPosition(pos);
            if (item instanceof TimelineElement && !((TimelineElement) item).isBlank() && p.test((TimelineElement) item)) {
                // Scrolling first makes the row's view exist; idling the looper lets the list lay
                // out, and the child index is the adapter position minus the first visible
                // position.
                list.setSelection(pos);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return list.getChildAt(pos - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row");
    }

    /**
     * Retweets are excluded so a retweet of that user's tweet is not taken for the tweet itself.
     */
    static Predicate<TimelineElement> by(String screenName) {
        return e -> e.getSender().getScreenName().equals(screenName) && !e.isRT();
    }

    @Test
    public void d1PostTweet() throws Exception {
        signIn(1001);
        TabViewActivity a = open(null);
        TweetSendingDialog d = newTweet(a);
        assertTrue(d.isShowing());
        assertEquals("140", remaining(d));
        // help/configuration says 23 for an http link (the app's default is 22)
        edit(d).setText("Look http://twitter.com/x");
        // "Look " counts 5 and the link counts 23 whatever its real length, so 140 minus 28 gives
        // 112.
        assertEquals("112", remaining(d));

        // the draft stays with the account when the dialog is closed
        d.findViewById(R.id.dialog_close_button).performClick();
        d = newTweet(a);
        assertEquals("Look http://twitter.com/x", edit(d).getText().toString());
        // Clearing asks for confirmation, so the YES press is what empties the text.
        d.findViewById(R.id.tweet_sending_clear_button).performClick();
        press(latestDialog(), DialogButton.YES);
        assertEquals("", edit(d).getText().toString());

        // an empty tweet and one over 140 are refused
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        assertEquals(a.getString(R.string.tweet_sending_characters_remaining_alert_no_text), message(latestDialog()));
        press(latestDialog(), DialogButton.OK);
        // A string of 141 NUL characters turned into x's is one over the limit, so the label shows
        // 140 minus 141, "-1".
        edit(d).setText(new String(new char[141]).replace('\0', 'x'));
        assertEquals("-1", remaining(d));
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        assertEquals(a.getString(R.string.tweet_sending_characters_remaining_alert_normal_message), message(latestDialog()));
        press(latestDialog(), DialogButton.OK);
        // The refusal only shows an alert; the tweet dialog stays open with its text for editing.
        assertTrue(d.isShowing());

        edit(d).setText("First tweet from the compose test");
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        assertFalse(d.isShowing());
        waitFor(() -> find(a, TabType.HOME, e -> e.getText().equals("First tweet from the compose test")) != null);
        // Unlike closing, a successful send leaves no draft behind for the next dialog.
        assertEquals("", newTweet(a).getText());
    }

    @Test
    public void d2AttachPicture() throws Exception {
        // Storage is reported mounted before the media button is used, since the camera and
        // gallery paths write and read pictures in MediaStore.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn(1001);
        TabViewActivity a = open(null);
        TweetSendingDialog d = newTweet(a);

        // camera: the first time the app asks to confirm Twitter's picture upload
        d.findViewById(R.id.tweet_sending_media_button).performClick();
        press(latestDialog(), DialogButton.OK);
        pick(a.getString(R.string.tweet_sending_image_submenu_camere));
        // The app starts a chooser; the real camera intent is wrapped inside it as EXTRA_INTENT
        // and carries the row it should write to as EXTRA_OUTPUT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        picture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The result intent is empty because the camera answer comes through the row written just
        // above, not through result data.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // help/configuration reserves 24 characters per picture
        assertEquals("116", remaining(d));

        // preview, then remove
        d.findViewById(R.id.tweet_sending_media_button).performClick();
        pick(a.getString(R.string.tweet_sending_image_submenu_view));
        assertTrue(latestDialog() instanceof SimpleImageViewDialog);
        latestDialog().dismiss();
        d.findViewById(R.id.tweet_sending_media_button).performClick();
        pick(a.getString(R.string.tweet_sending_image_submenu_delete));
        press(latestDialog(), DialogButton.YES);
        // With the picture removed the reserved 24 characters come back, 116 plus 24 being 140.
        assertEquals("140", remaining(d));

        // gallery, then post
        d.findViewById(R.id.tweet_sending_media_button).performClick();
        pick(a.getString(R.string.tweet_sending_image_submenu_folder));
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Unlike the camera, the gallery answer names the picture row as the result intent's data.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture(null)));
        assertEquals("116", remaining(d));
        edit(d).setText("Picture from the gallery");
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        waitFor(() -> find(a, TabType.HOME, e -> e.getText().startsWith("Picture from the gallery") && e.hasThumbnailURL()) != null);
    }

    @Test
    public void d3HashtagAndReplyHistory() throws Exception {
        signIn(1001);
        TabViewActivity a = open(null);
        TweetSendingDialog d = newTweet(a);
        edit(d).setText("@bob see #composetest");
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        waitFor(() -> find(a, TabType.HOME, e -> e.getText().equals("@bob see #composetest")) != null);

        d = newTweet(a);
        d.findViewById(R.id.tweet_sending_hashtag_button).performClick();
        pick("#composetest");
        // The picked hashtag is inserted with a leading space; the reply-history pick then puts
        // "@bob " before the existing text, which is why two spaces appear between mention and
        // tag.
        assertEquals(" #composetest", edit(d).getText().toString());
        d.findViewById(R.id.tweet_sending_reply_history_button).performClick();
        pick("@bob");
        assertEquals("@bob  #composetest", edit(d).getText().toString());
    }

    @Test
    public void d4DirectMessageWithRetry() throws Exception {
        signIn(1001);
        TabViewActivity a = open(null);
        // bob stops following, so the stand-in refuses a message to him (code 150)
        twitterOf(1003).destroyFriendship("standin_user");
        // Opening the DM tab triggers its load; the row for the 1003 user's message only appears
        // after that, hence the wait.
        a.findViewById(R.id.dmTabButton).performClick();
        waitFor(() -> find(a, TabType.DM, by("bob")) != null);
        row(a, TabType.DM, by("bob")).performClick();
        latestDialog().findViewById(R.id.direct_message_detail_reply_button).performClick();
        DirectMessageDialog dm = (DirectMessageDialog) latestDialog();
        ((EditText) dm.findViewById(R.id.new_dm_edit_text)).setText("Here is the link");
        dm.findViewById(R.id.new_dm_send_button).performClick();
        // The DM dialog closes on send before the server answers; the refusal arrives later as an
        // AppDialog from the background send.
        assertFalse(dm.isShowing());
        waitFor(() -> latestDialog() instanceof AppDialog);
        // The expected message is the generic error string followed by the not-following detail
        // string, concatenated without separator.
        assertEquals(a.getString(R.string.new_dm_sending_aleart_error) + a.getString(R.string.new_dm_sending_aleart_error_not_following),
                message(latestDialog()));

        // bob follows again; OK reopens the message with its text for the retry
        twitterOf(1003).createFriendship("standin_user");
        // Following is restored before OK so the retry that OK sets up reaches a user who can
        // receive the message.
        press(latestDialog(), DialogButton.OK);
        assertTrue(dm.isShowing());
        assertEquals("Here is the link", ((EditText) dm.findViewById(R.id.new_dm_edit_text)).getText().toString());
        dm.findViewById(R.id.new_dm_send_button).performClick();
        waitFor(() -> find(a, TabType.DM, e -> e.getText().equals("Here is the link")) != null);
    }

    @Test
    public void d5MultiReply() throws Exception {
        signIn(1001);
        TabViewActivity a = open(null);
        // long-press a tweet of alice's, then tap one of bob's
        View row = row(a, TabType.HOME, by("alice"));
        ListView list = (ListView) row.getParent();
        long t = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f, y = (row.getTop() + row.getBottom()) / 2f;
        // The touch is held down for a second of looper time before the up event so the list sees
        // a long press, which puts the screen into multi-select and shows the multi buttons.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabview_bottom_multi_buttons).getVisibility());
        row(a, TabType.HOME, by("bob")).performClick();

        a.findViewById(R.id.tabview_bottom_multi_reply_button).performClick();
        TweetSendingDialog d = (TweetSendingDialog) latestDialog();
        String text = d.getText();
        // Both mention orders are accepted because the test does not rely on the order the
        // selected senders come out in; the leading dot is part of the app's multi-reply text.
        assertTrue(text, text.equals(".@alice @bob ") || text.equals(".@bob @alice "));
        // Opening the reply ends multi-select, so the multi buttons are hidden again.
        assertEquals(View.GONE, a.findViewById(R.id.tabview_bottom_multi_buttons).getVisibility());
        edit(d).setText(text + "thanks both");
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        waitFor(() -> find(a, TabType.HOME, e -> e.getText().equals(text + "thanks both")) != null);
    }

    @Test
    public void d6ShareIntoTheApp() throws Exception {
        signIn(1001);
        // a page shared from the browser: its title is fetched (https) from the stand-in host
        String page = "https://docs.company.example/app/terms.html";
        TabViewActivity a = open(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page)));
        // The share dialog opens only after the page title has been fetched in the background, so
        // the wait is on it being shown, not just existing.
        waitFor(() -> a.getCurrentTabType() != null && a.getCurrentTabType().isShowing());
        assertEquals(" Stand-in page docs.company.example/app/terms.html - " + page, a.getCurrentTabType().getText());
        assertEquals(TweetType.SHARE, a.getCurrentTabType().getMode());

        // a plain text
        TabViewActivity b = open(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words")));
        waitFor(() -> b.getCurrentTabType() != null);
        assertEquals(" Shared words", b.getCurrentTabType().getText());

        // a tweet-intent URL
        TabViewActivity c = open(share(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://twitter.com/intent/tweet?text=Nice+page&url=http%3A%2F%2Fapp.example%2F&hashtags=a,b&via=alice"))));
        // Each query parameter lands in order: text, url, each hashtag with #, then the via user
        // with a suffix.
        assertEquals("Nice page http://app.example/ #a #b @aliceさんから", c.getCurrentTabType().getText());
        TabViewActivity plus = open(share(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=C%2B%2B+tips"))));
        // %2B decodes to a plus sign while a bare + decodes to a space, so "C%2B%2B+tips" becomes
        // "C++ tips", followed by one trailing space.
        assertEquals("C++ tips ", plus.getCurrentTabType().getText());

        // a picture from the gallery
        TabViewActivity g = open(share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture(null))));
        TweetSendingDialog d = g.getCurrentTabType();
        assertEquals("", d.getText());
        // A shared picture adds no text but reserves the same 24 characters as an attached one, so
        // 140 minus 24 gives 116.
        assertEquals("116", remaining(d));
    }

    /** LoginActivity receives the share and opens the main screen, which picks the share up in onStart. */
    static Intent share(Intent intent) {
        // Only create() is run; the login screen forwards the share while being created, and the
        // forwarded intent is what the main screen is later opened with.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).create();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(TabViewActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void d7InviteAndSupport() throws Exception {
        signIn(1001);
        TabViewActivity a = open(null);
        footer(a, R.id.tabview_bottom_menu_button_layout);
        latestDialog().findViewById(R.id.menu_invite_button).performClick();
        TweetSendingDialog d = a.getCurrentTabType();
        // The invite text opens with a space and ends with the app link the invite builds.
        String invite = " " + a.getString(R.string.invite_tweet) + " http://app.example/?p=1002";
        assertEquals(invite, d.getText());
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        waitFor(() -> find(a, TabType.HOME, e -> e.getText().contains(a.getString(R.string.invite_tweet))) != null);

        footer(a, R.id.tabview_bottom_menu_button_layout);
        latestDialog().findViewById(R.id.menu_reference_button).performClick();
        Dialog inquiry = latestDialog();
        // MAIL does not compose mail here; it starts an activity whose data is the support inquiry
        // page, checked by its URL.
        press(inquiry, DialogButton.MAIL);
        assertEquals("https://secure.company.example/support/inquiry/index.html?service=651",
                shadowOf(a).getNextStartedActivity().getDataString());
        footer(a, R.id.tabview_bottom_menu_button_layout);
        latestDialog().findViewById(R.id.menu_reference_button).performClick();
        // TWEET opens the tweet dialog prefilled with the support mention, so the check only looks
        // at the fixed start of that text, including the version.
        press(latestDialog(), DialogButton.TWEET);
        // the support mention comes with the app version and the device
        assertTrue(a.getCurrentTabType().getText(), a.getCurrentTabType().getText().startsWith("@sample_support \u3010Ver.1.9.13:"));
    }
}
