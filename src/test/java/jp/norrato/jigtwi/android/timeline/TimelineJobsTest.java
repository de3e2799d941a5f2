/*
 * Robolectric tests of TabViewActivity's timeline pages, run against TwitterStandIn. Most tests
 * sign in account 1001 and build the activity through start, which records each controller in
 * screens so a test can later pause, resume or recreate it. They then wait for the home timeline
 * to fill. Helpers act as a user would: they tap tab buttons, fake-drag the ViewPager, scroll rows
 * into sight, and tap header, footer, gap rows and links, then read the tab buttons' digit
 * drawables and the stream icon's resource. Timelines are compared as newline-joined row texts,
 * with "[gap]" for blank rows. The last tests call DirectMessageMerger, MuteEntry.applyMute,
 * MediaUrl and TweetIdParser directly.
 */
package jp.norrato.jigtwi.android.timeline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.imgview.ProgressImageDialog;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.pref.JigtwiPreferenceActivity;
import jp.norrato.jigtwi.android.util.MediaUrl;
import jp.norrato.jigtwi.android.util.TweetIdParser;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import stubs.server.TwitterStandIn;
import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.TwitterObjectFactory;

/** The timeline pages of TabViewActivity against the Twitter stand-in. */
public class TimelineJobsTest extends AppTest {

    /**
     * Controllers in creation order; get(0) is the one built by open(), used by the lifecycle
     * tests.
     */
    private final List<ActivityController<TabViewActivity>> screens = new ArrayList<>();

    private TabViewActivity start(Intent intent) {
        ActivityController<TabViewActivity> c = Robolectric.buildActivity(TabViewActivity.class, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** The main screen of a signed-in standin_user once its home timeline has loaded. */
    private TabViewActivity open() throws Exception {
        signIn(1001);
        TabViewActivity a = start(null);
        // The adapter may not be set yet, hence the null check before its count.
        waitFor(() -> top(a, TabType.HOME).getAdapter() != null && top(a, TabType.HOME).getAdapter().getCount() > 0);
        return a;
    }

    /** The timeline on top of a page. */
    static TweetTimeline top(TabViewActivity a, TabType t) {
        // getTab gives the page on top of that tab; the cast only holds while that page is a
        // TweetTimeline.
        return (TweetTimeline) a.getTab(t.ordinal());
    }

    static String texts(TweetTimeline t) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.getAdapter().getCount(); i++) {
            TimelineElement e = (TimelineElement) t.getAdapter().getItem(i);
            // Blank elements are the gap rows; each row ends with a newline, e.g. "a\n[gap]\nb\n",
            // so startsWith("x\n") matches a whole row.
            sb.append(e.isBlank() ? "[gap]" : e.getText()).append('\n');
        }
        return sb.toString();
    }

    /** Runs animation frames, as drawing would, until the pager has settled. */
    private static void frames(ViewPager pager) {
        // Sixty frames of 16 ms run about a second of main-looper time; computeScroll advances the
        // pager's scroller as drawing would.
        for (int i = 0; i < 60; i++) {
            pager.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /** Drags the pages more than half a page: -1 towards the next page, 1 towards the previous. */
    private static void swipe(ViewPager pager, int direction) {
        pager.beginFakeDrag();
        for (int i = 0; i < 6; i++) {
            // Six drags of a tenth of the width each move 60% of a page, more than half, so the
            // release settles on the adjacent page.
            pager.fakeDragBy(direction * pager.getWidth() / 10f);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        pager.endFakeDrag();
        frames(pager);
    }

    private static void tapTab(TabViewActivity a, TabType t) {
        a.findViewById(t.getTabButtonId()).performClick();
        // The frames let the scroll finish, so getCurrentItem and the cursor show the target tab.
        frames((ViewPager) a.findViewById(R.id.pager));
    }

    private static boolean selected(TabViewActivity a, TabType t) {
        // A tab counts as selected when its button frame shows its cursor view.
        return a.findViewById(t.getFrameLayoutId()).findViewById(R.id.tabview_cursor).getVisibility() == View.VISIBLE;
    }

    static PullToRefreshListView list(TweetTimeline t) {
        return (PullToRefreshListView) t.getView().findViewById(R.id.ptr_list);
    }

    /**
     * Scrolls the list to a position, as the user's finger would, until the given row is in sight:
     * layout passes come with frames, and the list's own scroll-back may move it meanwhile.
     */
    static void scrollTo(ListView list, int position) throws Exception {
        waitFor(() -> {
            // setSelection is issued again only while the row is out of view, since the list may
            // scroll itself back between frames; each poll idles 16 ms so layout runs.
            if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
                list.setSelection(position);
            }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition();
        });
    }

    /** Scrolls up to the header and taps it ("Tap or pull down to refresh"). */
    static void pullDown(TweetTimeline t) throws Exception {
        scrollTo(list(t), 0);
        // After scrolling to position 0 the first child is the header row.
        list(t).getChildAt(0).performClick();
    }

    /** Scrolls down to the footer and taps it ("Tap or pull up to load older tweets"). */
    static void pullUp(TweetTimeline t) throws Exception {
        PullToRefreshListView list = list(t);
        scrollTo(list, list.getCount() - 1);
        // The last child is the footer that holds the load-older button.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.pull_to_next_load_button).performClick();
    }

    static int indexOf(TweetTimeline t, String text) {
        int i = 0;
        // Objects.equals lets a null text find the first element without text, the gap row; a text
        // that no element has must not be passed, since the scan has no end check.
        while (!Objects.equals(text, ((TimelineElement) t.getAdapter().getItem(i)).getText())) {
            i++;
        }
        return i;
    }

    /** The row showing the element with this text (null: the gap row), scrolled into sight. */
    static View row(TweetTimeline t, String text) throws Exception {
        // One is added because the header takes list position 0; the child index is relative to
        // the first visible row, e.g. element 4 is at position 5, and with position 3 first
        // visible it is child 2.
        int position = indexOf(t, text) + 1;
        scrollTo(list(t), position);
        return list(t).getChildAt(position - list(t).getFirstVisiblePosition());
    }

    /** Taps the link (the first one starting so) in a row's text. */
    static void tapLink(TweetTimeline t, String rowText, String link) throws Exception {
        // The AppTest overload taps the first link starting with the given text and returns false
        // when there is none.
        assertTrue("no link " + link, tapLink((LinkClickableTextView) row(t, rowText).findViewById(R.id.balloon), link));
    }

    static boolean showsBitmap(View row, int imageId) {
        Drawable d = ((ImageView) row.findViewById(imageId)).getDrawable();
        // A bitmap that was not created from a resource id counts as downloaded, so placeholder
        // drawables do not.
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() <= 0;
    }

    /** Opens the page a view pushes on the current tab, waits for its tweets, returns them and closes it. */
    private static String pushed(TabViewActivity a, View opener, String expected) throws Exception {
        opener.performClick();
        // The click pushes a page on the current tab, so the current tab's top page is the new
        // timeline.
        TweetTimeline t = (TweetTimeline) a.getTab(a.getCurrentTabIndex());
        waitFor(() -> t.getAdapter() != null && texts(t).contains(expected));
        String s = texts(t);
        // Closing the page returns the tab to its own page, so the next opener can be found there.
        a.closeTabPage(null);
        return s;
    }

    /**
     * A drawable's index in this list is the digit it draws, so indexOf maps a resource id back to
     * its digit.
     */
    private static final List<Integer> DIGITS = Arrays.asList(R.drawable.num_0, R.drawable.num_1, R.drawable.num_2,
            R.drawable.num_3, R.drawable.num_4, R.drawable.num_5, R.drawable.num_6, R.drawable.num_7, R.drawable.num_8, R.drawable.num_9);

    /** The unread count a tab button shows, "" for none. */
    private static String digits(TabViewActivity a, TabType t) {
        StringBuilder sb = new StringBuilder();
        // The five places are read in order and only visible ones count, e.g. two visible places
        // drawn with num_1 and num_3 give "13".
        for (int place : new int[] {R.id.num_place_0, R.id.num_place_1, R.id.num_place_2, R.id.num_place_3, R.id.num_place_4}) {
            View v = a.findViewById(t.getFrameLayoutId()).findViewById(place);
            if (v.getVisibility() == View.VISIBLE) {
                sb.append(DIGITS.indexOf(shadowOf(v.getBackground()).getCreatedFromResId()));
            }
        }
        return sb.toString();
    }

    private static int streamIcon(TabViewActivity a) {
        ImageView icon = (ImageView) a.findViewById(R.id.tabview_user_stream);
        // 0 when no drawable is set, otherwise the resource id, compared with the green, yellow
        // and red stream drawables.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String titleBar(TabViewActivity a, int id) {
        TextView v = (TextView) a.findViewById(id);
        // Null when the bar view is hidden, so a hidden bar is told apart from an empty one.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    private static boolean loadErrorShown() {
        Dialog d = latestDialog();
        // True only while the latest dialog is a showing AppDialog with exactly this message.
        return d instanceof AppDialog && d.isShowing()
                && "Could not get the tweets.".equals(message(d));
    }

    @Test
    public void b1TabButtonsAndSwipingWrapAround() throws Exception {
        TabViewActivity a = open();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        for (TabType t : new TabType[] {TabType.MENTIONS, TabType.DM, TabType.LISTS, TabType.SEARCH, TabType.PROFILE}) {
            // Each tab button moves the pager to that tab's ordinal and moves the cursor to it.
            tapTab(a, t);
            assertEquals(t.ordinal(), pager.getCurrentItem());
            assertTrue(t.name(), selected(a, t));
        }
        // past Profile comes the Home dummy, then Home itself; and back again past Home
        swipe(pager, -1);
        assertEquals(TabType.HOME.ordinal(), pager.getCurrentItem());
        // Swiping on from Profile reaches Home, with the cursor moved off Profile.
        assertTrue(selected(a, TabType.HOME) && !selected(a, TabType.PROFILE));
        swipe(pager, 1);
        assertEquals(TabType.PROFILE.ordinal(), pager.getCurrentItem());
        assertTrue(selected(a, TabType.PROFILE));
    }

    @Test
    public void b2NewerTweetsOnEveryTimeline() throws Exception {
        TabViewActivity a = open();
        // after posting, the home page loads up to the new tweet
        footer(a, R.id.tabview_bottom_new_button_layout);
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.tweet_sending_edit_text)).setText("posted from the app");
        d.findViewById(R.id.tweet_sending_send_button).performClick();
        waitFor(() -> texts(top(a, TabType.HOME)).startsWith("posted from the app\n"));
        // pull down on Mentions
        tapTab(a, TabType.MENTIONS);
        TweetTimeline mentions = top(a, TabType.MENTIONS);
        TwitterStandIn.postAs("bob", "@standin_user pulled in");
        // pullDown taps the header, which fetches mentions newer than the held ones.
        pullDown(mentions);
        waitFor(() -> texts(mentions).startsWith("@standin_user pulled in\n@standin_user have you tried"));
        // the reload button on DMs: received and sent merged, newest first
        tapTab(a, TabType.DM);
        // A message sent by the account itself must show among the DMs on reload.
        twitterOf(1001).sendDirectMessage(1002, "sent later");
        footer(a, R.id.tabview_bottom_reload_button_layout);
        TweetTimeline dm = top(a, TabType.DM);
        waitFor(() -> texts(dm).equals("sent later\nSend me the link later, please.\nYes, see you at 10.\nHi! Are you coming tomorrow?\n"));
        // a list, a search, the user's tweets, favourites and retweets of me, each pushed on its tab
        tapTab(a, TabType.LISTS);
        ViewGroup lists = (ViewGroup) a.getTab(TabType.LISTS.ordinal()).getView().findViewById(R.id.tab_lists_list);
        // Waits until the lists have been added to the view.
        waitFor(() -> lists.getChildCount() > 2);
        View friends = null;
        for (int i = 0; i < lists.getChildCount(); i++) {
            // The row whose name ends with "/friends" is taken; with several matches the last one
            // wins.
            if (((TextView) lists.getChildAt(i).findViewById(R.id.tab_lists_item_name_text)).getText().toString().endsWith("/friends")) {
                friends = lists.getChildAt(i).findViewById(R.id.tab_lists_list_item_main);
            }
        }
        // The list's page must hold "Coffee time" but not the other tweet checked here.
        assertFalse(pushed(a, friends, "Coffee time").contains("雪まつり"));
        tapTab(a, TabType.SEARCH);
        ((EditText) a.findViewById(R.id.tab_search_text)).setText("#meeting");
        assertEquals("@bob sure, see you #meeting\n", pushed(a, a.findViewById(R.id.tab_search_search_button), "#meeting"));
        tapTab(a, TabType.PROFILE);
        // The profile page is ready once its tweets button has a click listener.
        waitFor(() -> a.getProfileTab() != null && a.getProfileTab().findViewById(R.id.tab_profile_tweets).hasOnClickListeners());
        assertTrue(pushed(a, a.getProfileTab().findViewById(R.id.tab_profile_tweets), "Testing search").contains("posted from the app"));
        assertEquals("Reading the docs at https://t.co/SI00000002\n",
                pushed(a, a.getProfileTab().findViewById(R.id.tab_profile_favourites), "Reading"));
        assertEquals("Hello from the stand-in user #jigtwi\n",
                pushed(a, a.getProfileTab().findViewById(R.id.tab_profile_retweets_of_me), "Hello"));
    }

    @Test
    public void b3OlderTweetsByPullingUpAndTheGapRow() throws Exception {
        // The per-account preferences, named "1001", make each fetch ask for 20 tweets.
        context().getSharedPreferences("1001", 0).edit().putString("preference_get_tweet_count_key", "20").commit();
        for (int i = 1; i <= 25; i++) {
            TwitterStandIn.postAs("bob", "@standin_user old " + i);
        }
        TabViewActivity a = open();
        tapTab(a, TabType.MENTIONS);
        TweetTimeline m = top(a, TabType.MENTIONS);
        // The first mentions fetch brings only the 20 newest of the mentions held.
        waitFor(() -> m.getAdapter().getCount() == 20);
        pullUp(m);
        // Pulling up adds the nine older mentions still held, so 29 rows end with the oldest
        // mention.
        waitFor(() -> m.getAdapter().getCount() == 29 && texts(m).endsWith("@standin_user welcome aboard!\n"));
        for (int i = 1; i <= 45; i++) {
            TwitterStandIn.postAs("bob", "@standin_user new " + i);
        }
        // After 45 new mentions, a fetch of 20 brings new 45 down to new 26, which does not reach
        // the held rows: 20 + gap + 29 = 50 rows.
        pullDown(m);
        waitFor(() -> texts(m).startsWith("@standin_user new 45\n"));
        // the 20 newest do not reach the held tweets: a gap row stands for the 25 between
        assertEquals(50, m.getAdapter().getCount());
        assertTrue(texts(m), texts(m).contains("new 26\n[gap]\n@standin_user old 25\n"));
        // filling it brings a page; still short of the held tweets, a gap stays below that page
        row(m, null).findViewById(R.id.tweet_blank).performClick();
        waitFor(() -> texts(m).contains("new 6\n[gap]\n@standin_user old 25\n"));
        assertEquals(70, m.getAdapter().getCount());
        // The second fill brings the last five and meets the held rows, so the gap is gone: 45 +
        // 29 = 74.
        row(m, null).findViewById(R.id.tweet_blank).performClick();
        waitFor(() -> !texts(m).contains("[gap]"));
        assertEquals(74, m.getAdapter().getCount());
        // Tweet ids strictly fall from row to row, so there are no duplicates and the order is
        // newest first.
        for (int i = 1; i < 74; i++) {
            assertTrue(((TimelineElement) m.getAdapter().getItem(i - 1)).getTweetId() > ((TimelineElement) m.getAdapter().getItem(i)).getTweetId());
        }
    }

    @Test
    public void b4StreamInsertsTweetsShowsStateAndRetries() throws Exception {
        TabViewActivity a = open();
        // Green is shown once the stream is connected.
        waitFor(() -> streamIcon(a) == R.drawable.user_stream_green);
        // the stand-in closes the stream: online, twitter4j connects again
        TwitterStandIn.reset();
        waitFor(() -> streamIcon(a) == R.drawable.user_stream_yellow);
        waitFor(() -> streamIcon(a) == R.drawable.user_stream_green);
        // offline, the app shuts the stream and tries again a minute later
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Setting no active network makes the device offline for the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        TwitterStandIn.reset();
        waitFor(() -> streamIcon(a) == R.drawable.user_stream_red);
        shadowOf(cm).setActiveNetworkInfo(network);
        // Sixty seconds of main-looper time let the app's retry run once the network is back.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(() -> streamIcon(a) == R.drawable.user_stream_green);
        // (each reset drops posted tweets and ids start over, so the tweet is posted only now)
        TwitterStandIn.postAs("alice", "via the stream");
        TweetTimeline home = top(a, TabType.HOME);
        waitFor(() -> texts(home).startsWith("via the stream\n"));
        // A tweet that arrives by the stream is inserted at the top and marked unread.
        assertTrue(((TimelineElement) home.getAdapter().getItem(0)).isUnread());
    }

    /** Left for a minute, the home timeline stops refreshing; not so for the settings, and again after them. */
    @Test
    public void leavingForAMinuteStopsHomeRefreshingEvenAfterTheSettings() throws Exception {
        TabViewActivity a = open();
        ActivityController<TabViewActivity> c = screens.get(0);
        TweetTimeline home = top(a, TabType.HOME);
        // The home timeline's private stream field is read by reflection; set, the stream is
        // running.
        waitFor(() -> ReflectionHelpers.getField(home, "stream") != null);
        // Starting the settings before the pause makes the minute away not count, so the stream is
        // still set after 61 s.
        a.startActivity(new Intent(a, JigtwiPreferenceActivity.class));
        c.pause();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertNotNull(ReflectionHelpers.getField(home, "stream"));
        // Paused again with no settings started, 61 s are enough for the stream to be cleared.
        c.resume().pause();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertNull(ReflectionHelpers.getField(home, "stream"));
        c.resume();
    }

    @Test
    public void b5UnreadCountsTopAndBottomAndClosingPages() throws Exception {
        TabViewActivity a = open();
        assertEquals("", digits(a, TabType.HOME));
        for (int i = 0; i < 12; i++) {
            TwitterStandIn.postAs("alice", "unread " + i);
        }
        TwitterStandIn.postAs("bob", "@standin_user unread mention");
        // The twelve tweets and the mention all reach the home timeline, so its button shows 13.
        waitFor(() -> digits(a, TabType.HOME).equals("13"));
        // the reload marks the held tweets read
        footer(a, R.id.tabview_bottom_reload_button_layout);
        waitFor(() -> digits(a, TabType.HOME).equals(""));
        tapTab(a, TabType.MENTIONS);
        footer(a, R.id.tabview_bottom_reload_button_layout);
        // Reloading Mentions leaves the one new mention unread, while Home's reload above cleared
        // its count.
        waitFor(() -> digits(a, TabType.MENTIONS).equals("1"));
        tapTab(a, TabType.DM);
        twitterOf(1002).sendDirectMessage(1001, "ping");
        footer(a, R.id.tabview_bottom_reload_button_layout);
        waitFor(() -> digits(a, TabType.DM).equals("1"));
        // a fetch that brings nothing new marks everything read
        footer(a, R.id.tabview_bottom_reload_button_layout);
        // A reload that brings nothing new clears the count.
        waitFor(() -> digits(a, TabType.DM).equals(""));
        // bottom and top of the home page
        tapTab(a, TabType.HOME);
        PullToRefreshListView home = list(top(a, TabType.HOME));
        footer(a, R.id.tabview_bottom_down_button_layout);
        // The down button scrolls to the last row, the up button back to position 1, the first
        // tweet below the header.
        waitFor(() -> home.getLastVisiblePosition() == home.getCount() - 1);
        footer(a, R.id.tabview_bottom_up_button_layout);
        waitFor(() -> home.getFirstVisiblePosition() == 1);
        // a page pushed on top closes by the bar's back button and by BACK
        tapTab(a, TabType.PROFILE);
        waitFor(() -> a.getProfileTab() != null && a.getProfileTab().findViewById(R.id.tab_profile_favourites).hasOnClickListeners());
        a.getProfileTab().findViewById(R.id.tab_profile_favourites).performClick();
        // The favourites button pushes a TweetTimeline on the Profile tab; the bar's back button
        // and BACK each pop it, and BACK does not finish the activity while a page is pushed.
        assertTrue(a.getTab(TabType.PROFILE.ordinal()) instanceof TweetTimeline);
        a.getTab(TabType.PROFILE.ordinal()).getView().findViewById(R.id.tab_timeline_ptr_back_button).performClick();
        assertFalse(a.getTab(TabType.PROFILE.ordinal()) instanceof TweetTimeline);
        a.getProfileTab().findViewById(R.id.tab_profile_favourites).performClick();
        assertTrue(a.getTab(TabType.PROFILE.ordinal()) instanceof TweetTimeline);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.getTab(TabType.PROFILE.ordinal()) instanceof TweetTimeline);
        assertFalse(a.isFinishing());
    }

    @Test
    public void b6HomeTimelineKeptAcrossRecreationAndFreedRowsComeBack() throws Exception {
        TabViewActivity a = open();
        ActivityController<TabViewActivity> c = screens.get(0);
        TweetTimeline home = top(a, TabType.HOME);
        String before = texts(home);
        // leaving the screen saves the home rows and frees them; shown again, they come back
        c.pause().resume();
        TimelineElement last = (TimelineElement) home.getAdapter().getItem(home.getAdapter().getCount() - 1);
        assertTrue(last.isFreed() && last.getText() == null);
        // Its list position is its index plus one for the header, i.e. the count; binding it
        // brings its text back.
        scrollTo(list(home), home.getAdapter().getCount());
        waitFor(() -> !last.isFreed());
        assertTrue(before.endsWith("\n" + last.getText() + "\n"));
        // recreated while the stand-in refuses the home timeline, the saved rows are shown (the
        // reset ends the open stream first, so closing it does not wait for a keep-alive line)
        TwitterStandIn.reset();
        // With the home timeline refused, the recreated activity can only show the rows it saved.
        TwitterStandIn.limitRate("statuses/home_timeline");
        c.recreate();
        TweetTimeline again = top(c.get(), TabType.HOME);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() > 0);
        // A new timeline object holds the same rows in the same order.
        assertNotSame(home, again);
        assertEquals(before, texts(again));
    }

    @Test
    public void freeingMemoryNeverClearsARowWhileItIsBound() throws Exception {
        TweetTimeline home = top(open(), TabType.HOME);
        TweetAdapter adapter = home.getAdapter();
        String before = texts(home);
        // MemoryManager's freeing, on a thread of its own as MonitorHandler runs it, while the rows are bound again
        AtomicBoolean stop = new AtomicBoolean();
        // Like the app's freeing, rows are collected under the adapter's lock and freed outside
        // it, over and over until stop is set.
        Thread freeing = new Thread(() -> {
            while (!stop.get()) {
                List<TimelineElement> rows = new ArrayList<>();
                synchronized (adapter) {
                    for (Object e : adapter.getItemList()) {
                        if (((TimelineElement) e).canFreeMemoryToDB()) {
                            rows.add((TimelineElement) e);
                        }
                    }
                }
                TimelineElement.freeMemoryToDB(context(), rows);
            }
        });
        freeing.start();
        try {
            // For three seconds the main thread binds every row while the other thread frees them.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getView(i, null, list(home));
                }
            }
        } finally {
            // Stop is set and the thread joined in finally, so it ends even when binding throws,
            // and before the last checks.
            stop.set(true);
            freeing.join();
        }
        // A last pass binds every row, so freed rows are loaded again before texts are compared.
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getView(i, null, list(home));
        }
        assertEquals(before, texts(home));
    }

    @Test
    public void b7NotificationIntentsOpenTheirTab() throws Exception {
        signIn(1001);
        // The action strings are used exactly as the activity matches them; each intent starts a
        // new activity on its tab.
        String[] actions = {"action_show_mensions_tab", "action_show_dm_tab", "actions_show_search_tab"};
        TabType[] tabs = {TabType.MENTIONS, TabType.DM, TabType.SEARCH};
        for (int i = 0; i < actions.length; i++) {
            TabViewActivity a = start(new Intent(context(), TabViewActivity.class).setAction(actions[i]));
            frames((ViewPager) a.findViewById(R.id.pager));
            assertEquals(tabs[i].ordinal(), a.getCurrentTabIndex());
            assertTrue(selected(a, tabs[i]));
        }
    }

    @Test
    public void b8IconsThumbnailsMutedRowsAndBackgroundPicture() throws Exception {
        File bg = new File(context().getCacheDir(), "back.png");
        // The image bytes are written to a cache file and uploaded as the account's profile
        // background.
        Files.write(bg.toPath(), new URL("http://pbs.twimg.com/bg.png").openStream().readAllBytes());
        twitterOf(1001).updateProfileBackgroundImage(bg, false);
        // A keyword mute with -1 as its expiry, the form that stays in force in muteRules.
        MuteEntry.saveMute(context(), new MuteEntry(1001, "coffee", -1));
        TabViewActivity a = open();
        TweetTimeline home = top(a, TabType.HOME);
        View first = row(home, "The evening train is late again");
        waitFor(() -> showsBitmap(first, R.id.icon));
        // a thumbnail shows in its row once downloaded and the row is bound again (scrolled into sight)
        int photo = indexOf(home, "Lunch photo https://t.co/SI00000003");
        // The thumbnail only shows when the row is bound again after the download, so the row is
        // rebound on each poll.
        waitFor(() -> showsBitmap(home.getAdapter().getView(photo, null, list(home)), R.id.tweet_balloon_inline_image));
        // The muted row stays in the list but its tweet view is hidden.
        assertEquals(View.GONE, row(home, "Coffee time").findViewById(R.id.timeline_tweet).getVisibility());
        assertEquals(View.VISIBLE, row(home, "Shipping a fix today #android").findViewById(R.id.timeline_tweet).getVisibility());
        TabTimeline page = (TabTimeline) home.getView();
        // The page shows the background picture once it is loaded.
        waitFor(() -> page.getBackgroundImage() != null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tab_page_bg).getVisibility());
    }

    @Test
    public void b9LinksInRowText() throws Exception {
        TwitterStandIn.postAs("alice", "Call 03-1234-5678, see https://twitter.com/bob/status/1000000000021 @bob");
        TabViewActivity a = open();
        TweetTimeline home = top(a, TabType.HOME);
        // In the row, the status link appears shortened.
        String text = "Call 03-1234-5678, see https://t.co/SI00000004 @bob";
        tapLink(home, text, "03-1234-5678");
        Intent dial = shadowOf(a).getNextStartedActivity();
        // The phone link dials the number with its hyphens removed.
        assertEquals(Intent.ACTION_DIAL + " tel:0312345678", dial.getAction() + " " + dial.getData());
        tapLink(home, "Reading the docs at https://t.co/SI00000002", "docs.company.example/");
        Intent browser = shadowOf(a).getNextStartedActivity();
        // A link opens the shortened URL, not the text displayed in the row.
        assertEquals(Intent.ACTION_VIEW + " https://t.co/SI00000002", browser.getAction() + " " + browser.getData());
        tapLink(home, text, "@bob");
        // A mention opens the submenu dialog; a picture link opens the image dialog.
        assertTrue(latestDialog() instanceof SubMenuDialog);
        latestDialog().dismiss();
        tapLink(home, "Lunch photo https://t.co/SI00000003", "pic.twitter.com/");
        assertTrue(latestDialog() instanceof ProgressImageDialog);
        latestDialog().dismiss();
        // a hashtag opens its search on the page
        tapLink(home, "Hello from the stand-in user #jigtwi", "#jigtwi");
        // A hashtag pushes its search on the Home tab itself.
        TweetTimeline search = top(a, TabType.HOME);
        assertEquals(TimelineType.SEARCH, search.getTimelineType());
        waitFor(() -> search.getAdapter() != null && texts(search).contains("Only my followers can read this #jigtwi"));
    }

    @Test
    public void rateLimitDisplayAndLoadErrors() throws Exception {
        TabViewActivity a = open();
        // the home timeline allows 15 calls a window: after the load and the reload at most 13 are
        // left (how many more the app made meanwhile depends on timing)
        footer(a, R.id.tabview_bottom_reload_button_layout);
        // The pattern accepts 0 to 13 calls left, as the note above allows.
        waitFor(() -> String.valueOf(titleBar(a, R.id.tabview_title_bar_rate_limit_message)).matches("API: (\\d|1[0-3]) left, reset in 15 min"));
        // over the limit the bar says so instead of an error dialog
        TwitterStandIn.limitRate("statuses/home_timeline");
        footer(a, R.id.tabview_bottom_reload_button_layout);
        waitFor(() -> "Timeline API limit reached".equals(titleBar(a, R.id.tabview_title_bar_message)));
        assertEquals("Try again in 15 min.", titleBar(a, R.id.tabview_title_bar_rate_limit_message));
        // A rate limit shows in the title bar only, not as the load error dialog.
        assertFalse(loadErrorShown());
        // limits above 60 calls are not shown
        tapTab(a, TabType.MENTIONS);
        TwitterStandIn.postAs("bob", "@standin_user counted");
        footer(a, R.id.tabview_bottom_reload_button_layout);
        waitFor(() -> "1 new tweets".equals(titleBar(a, R.id.tabview_title_bar_message)));
        // Mentions has a larger limit, so the limit line stays hidden.
        assertNull(titleBar(a, R.id.tabview_title_bar_rate_limit_message));
        // any other failure shows the error dialog: the tweets of a user who blocks the account
        tapTab(a, TabType.HOME);
        TwitterStandIn.postAs("alice", "hi @eve");
        TweetTimeline home = top(a, TabType.HOME);
        waitFor(() -> texts(home).startsWith("hi @eve"));
        tapLink(home, "hi @eve", "@eve");
        ((ListView) latestDialog().findViewById(R.id.submenu_submenu_list_view)).performItemClick(null, 0, 0);
        waitFor(() -> loadErrorShown());
    }

    /** A direct message as twitter4j reads it from the API. */
    private static DirectMessage dm(long id) throws Exception {
        // Every message is from user 1002 to 1001, with text "m" plus its id.
        return TwitterObjectFactory.createDirectMessage("{\"id\":" + id + ",\"text\":\"m" + id
                + "\",\"sender_id\":1002,\"recipient_id\":1001,\"created_at\":\"Wed Dec 16 10:00:00 +0000 2026\"}");
    }

    private static String ids(List<DirectMessage> list) {
        StringBuilder sb = new StringBuilder();
        for (DirectMessage m : list) {
            sb.append(m.getId()).append(' ');
        }
        // Ids joined by spaces, e.g. "9 8 7".
        return sb.toString().trim();
    }

    @Test
    public void directMessagesMergeNewestFirst() throws Exception {
        List<DirectMessage> received = Arrays.asList(dm(9), dm(5), dm(1));
        List<DirectMessage> sent = Arrays.asList(dm(8), dm(7), dm(2));
        // an older page stops where either list stops, so paging on skips none of the other
        assertEquals("9 8 7 5 2", ids(DirectMessageMerger.merge(received, sent, true)));
        // An empty or null list does not stop the merge; the other list is kept whole.
        assertEquals("9 5 1", ids(DirectMessageMerger.merge(received, Collections.<DirectMessage>emptyList(), true)));
        assertEquals("8 7 2", ids(DirectMessageMerger.merge(null, sent, true)));
    }

    @Test
    public void muteRules() throws Exception {
        signIn(1001);
        Map<String, TimelineElement> rows = new HashMap<>();
        for (Status st : twitterOf(1001).getHomeTimeline(new Paging().count(50))) {
            TimelineElement e = TimelineElement.getTempTimelineElement(st, 1001);
            // Rows are keyed by text, with "RT " in front for retweets.
            rows.put((e.isRT() ? "RT " : "") + e.getText(), e);
        }
        MuteEntry.saveMute(context(), new MuteEntry(1001, "COMPANY.example", -1));
        // This mute expired a second ago, so it no longer applies.
        MuteEntry.saveMute(context(), new MuteEntry(1001, "fix", System.currentTimeMillis() - 1000));
        // A user mute, given by id and screen name.
        MuteEntry.saveMute(context(), new MuteEntry(1001, 1003, "bob", -1));
        // keywords match the text with its links expanded, in any case; an expired mute is over
        assertTrue(MuteEntry.applyMute(context(), 1001, rows.get("Reading the docs at https://t.co/SI00000002")));
        assertFalse(MuteEntry.applyMute(context(), 1001, rows.get("Shipping a fix today #android")));
        // a muted user is hidden as author and when retweeted, but never what involves the account
        assertTrue(MuteEntry.applyMute(context(), 1001, rows.get("Coffee time")));
        // A retweet of the muted user's tweet is hidden, but a retweet of the account's own tweet
        // is not.
        assertTrue(MuteEntry.applyMute(context(), 1001, rows.get("RT 今日はいい天気ですね #テスト")));
        assertFalse(MuteEntry.applyMute(context(), 1001, rows.get("RT Hello from the stand-in user #jigtwi")));
    }

    @Test
    public void mediaUrlHostRules() throws Exception {
        // Every page form that MediaUrl must accept as an image page.
        String[] pages = {"http://movapic.com/pic/abcdefghijklmnopqrstuvwxyz1", "http://f.hatena.ne.jp/abc/12345678901234",
                "http://yfrog.com/abc123", "http://instagr.am/p/abcd", "https://www.instagram.com/p/abcd",
                "http://photozou.jp/photo/show/1/2", "http://twitgoo.com/abc", "http://flic.kr/p/abc", "http://p.twipple.jp/abcde",
                "http://moby.to/abc", "http://img.ly/abc", "https://twitter.com/bob/status/12/photo/1"};
        for (String page : pages) {
            assertTrue(page, MediaUrl.isImagePage(page));
        }
        // Near misses that must be refused: null, an id one character short, other path shapes, a
        // status without a photo part, video links and plain image files.
        String[] others = {null, "http://movapic.com/pic/abcdefghijklmnopqrstuvwxyz", "http://f.hatena.ne.jp/abc/1234567890123",
                "http://yfrog.com/a/b", "http://instagr.am/p/abc", "http://img.ly/", "https://twitter.com/bob/status/12",
                "http://youtu.be/abc", "http://example.com/a.png"};
        for (String other : others) {
            assertFalse(other, MediaUrl.isImagePage(other));
        }
        // Page URLs mapped to direct image URLs; null where the host gives no image this way.
        String[][] images = {
                {"http://movapic.com/pic/XYZ", "http://image.movapic.com/pic/m_XYZ.jpeg"},
                {"http://f.hatena.ne.jp/abc/12345678901234", "http://cdn.f.st-hatena.com/images/fotolife/a/abc/12345678/12345678901234.jpg"},
                {"http://yfrog.com/abc", "http://yfrog.com/abc:iphone"},
                {"http://instagr.am/p/abcd", "http://instagr.am/p/abcd/media/?size=l"},
                {"http://photozou.jp/photo/show/1/2", "http://api.photozou.jp/rest/photo_info?photo_id=2"},
                {"http://twitgoo.com/abc", "http://twitgoo.com/api/message/info/abc"},
                {"http://p.twipple.jp/abcde", "http://p.twpl.jp/show/large/abcde"},
                {"http://img.ly/abc", "http://img.ly/show/large/abc"},
                {"http://pbs.twimg.com/media/X.png", "http://pbs.twimg.com/media/X.png:small"},
                {"http://pbs.twimg.com/profile_images/1/a.png", null},
                {"http://www.youtube.com/watch?v=abc", "http://i.ytimg.com/vi/abc/0.jpg"},
                {"http://example.com/a.png", null}};
        for (String[] image : images) {
            assertEquals(image[0], image[1], MediaUrl.getImageUrl(new URL(image[0])));
        }
        // For hosts whose image is only known from an API reply, resolveImageUrl reads the image
        // URL out of the XML.
        assertEquals("http://x/y.jpg", MediaUrl.resolveImageUrl(new URL("http://photozou.jp/photo/show/1/2"),
                "<info><original_image_url>http://x/y.jpg</original_image_url></info>"));
        assertEquals("http://t/i.png", MediaUrl.resolveImageUrl(new URL("http://twitgoo.com/abc"), "<imageurl>http://t/i.png</imageurl>"));
        assertTrue(MediaUrl.isYoutubeUrl("http://youtu.be/abc"));
        // A failure reply gives null.
        assertNull(MediaUrl.resolveImageUrl(new URL("http://photozou.jp/photo/show/1/2"), 
                "<rsp stat=\"fail\"><err code=\"2002\" msg=\"Photo not found\"/></rsp>"));
        // The id is the digits after "status" or "statuses", ending at "/" or "?"; other hosts
        // give null.
        assertEquals("12", TweetIdParser.extractTweetId("https://twitter.com/bob/status/12/photo/1"));
        assertEquals("12", TweetIdParser.extractTweetId("https://twitter.com/bob/status/12?s=20"));
        assertEquals("45", TweetIdParser.extractTweetId("http://mobile.twitter.com/bob/statuses/45"));
        assertNull(TweetIdParser.extractTweetId("http://example.com/bob/status/45"));
    }
}
