package jp.norrato.jigtwi.android.tweetdetail;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TweetAdapter;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import twitter4j.Status;
import twitter4j.Twitter;

/**
 * Base of the detail (C) and image (E) tests: standin_user signed in, the main screen, and the
 * taps a user makes on rows, dialogs, sub menus and links.
 */
public abstract class DetailTest extends AppTest {

    protected TabViewActivity activity;
    protected Twitter twitter;

    @Before
    public void signedIn() throws Exception {
        // A device with its shared storage mounted, where the gallery saves to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        twitter = signIn(1001).getTwitter();
    }

    /** Starts the main screen and waits for the home timeline. */
    protected void home() throws Exception {
        activity = Robolectric.buildActivity(TabViewActivity.class).setup().get();
        waitFor(() -> rows(TabType.HOME).getCount() > 5);
    }

    protected TweetAdapter rows(TabType tab) {
        return ((TweetTimeline) activity.getTab(1001L, tab)).getAdapter();
    }

    protected TimelineElement row(TabType tab, String text) {
        TweetAdapter a = rows(tab);
        for (int i = 0; i < a.getCount(); i++) {
            TimelineElement e = (TimelineElement) a.getItem(i);
            if (!e.isBlank() && e.getText().startsWith(text)) {
                return e;
            }
        }
        return null;
    }

    /** Taps the row whose text starts with the given text, as a user does. */
    protected Dialog tapRow(TabType tab, String text) throws Exception {
        return tapRow(rows(tab), row(tab, text));
    }

    protected Dialog tapRow(TweetAdapter a, TimelineElement e) throws Exception {
        a.getView(a.getPosition(e), null, new ListView(activity)).performClick();
        settle();
        return latestDialog();
    }

    protected static void click(Dialog d, int id) throws Exception {
        d.findViewById(id).performClick();
        settle();
    }

    protected static String composed() {
        return ((EditText) latestDialog().findViewById(R.id.tweet_sending_edit_text)).getText().toString();
    }

    /** The message of the latest app dialog. */
    protected static String message() {
        return message(latestDialog());
    }

    /** Clears the open composer, and with it the reply draft, and closes it. */
    protected static void discard() throws Exception {
        Dialog composer = latestDialog();
        click(composer, R.id.tweet_sending_clear_button);
        press(DialogButton.YES);
        composer.dismiss();
    }

    protected static void send() throws Exception {
        click(latestDialog(), R.id.tweet_sending_send_button);
    }

    /** Taps the link starting with the text in a text view (LinkClickableTextView) of the dialog. */
    protected static void tapLink(Dialog d, int viewId, String start) throws Exception {
        assertTrue("no link " + start, tapLink((LinkClickableTextView) d.findViewById(viewId), start));
        settle();
    }

    protected Status latestOwnTweet() throws Exception {
        waitFor(() -> twitter.getUserTimeline().size() > 3);
        return twitter.getUserTimeline().get(0);
    }

    /** Opens the detail of the photo tweet and taps its thumbnail once it is in. */
    protected void tapThumbnail() throws Exception {
        final TweetDetailDialog d = (TweetDetailDialog) tapRow(TabType.HOME, "Lunch photo");
        waitFor(() -> d.thumbnail != null);
        click(d, R.id.link_thumbnail_image);
    }
}
