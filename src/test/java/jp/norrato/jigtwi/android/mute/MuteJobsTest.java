/*
 * Drives the mute list end to end on one signed-in account: the app starts with the home timeline
 * loaded, the mute screen is opened from the profile tab, and mutes are created, edited, stopped
 * and deleted through its dialogs. Each check then looks back at the tweet "Coffee time" on the
 * home timeline, whose row is rebuilt from the adapter to see whether its body is hidden. The
 * fields are set by openMutes, so every test calls it first, and the other helpers read them.
 */
package jp.norrato.jigtwi.android.mute;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.view.DialogButton;

/** J: the mute list, opened from the own profile, and the home timeline it filters. */
public class MuteJobsTest extends AppTest {

    /**
     * Kept so a test can pause and resume the main screen, which frees timeline rows.
     */
    private ActivityController<TabViewActivity> screen;
    private TabViewActivity a;
    private TweetTimeline home;

    /** Starts the app with the home timeline loaded and opens the mute list from the profile. */
    private TabMute openMutes() throws Exception {
        signIn(1001);
        screen = Robolectric.buildActivity(TabViewActivity.class).setup();
        a = screen.get();
        home = (TweetTimeline) a.getTab(TabType.HOME.ordinal());
        // Blocks until the home adapter exists and holds the tweet; coffee() gives null until
        // then, so later lookups can rely on it being present.
        waitFor(() -> coffee() != null);
        a.findViewById(R.id.profileTabButton).performClick();
        waitFor(() -> a.getProfileTab().findViewById(R.id.tab_profile_mute) != null);
        a.getProfileTab().findViewById(R.id.tab_profile_mute).performClick();
        // After the mute button is clicked, the profile tab's view is the mute screen.
        return (TabMute) a.getTab(TabType.PROFILE.ordinal()).getView();
    }

    /** bob's "Coffee time" on the loaded home timeline. */
    private TimelineElement coffee() {
        if (home.getAdapter() == null) return null;
        for (Object o : home.getAdapter().getItemList()) {
            if ("Coffee time".equals(((TimelineElement) o).getText())) return (TimelineElement) o;
        }
        return null;
    }

    /** Whether the home row of "Coffee time" is hidden. */
    private boolean coffeeHidden() {
        return hidden(coffee());
    }

    private boolean hidden(TimelineElement element) {
        int position = home.getAdapter().getItemList().indexOf(element);
        // A fresh row is built for the element's current position with a throwaway parent, so the
        // result reflects the mute state at this moment rather than a cached view.
        return home.getAdapter().getView(position, null, new ListView(a)).findViewById(R.id.timeline_tweet).getVisibility() == View.GONE;
    }

    private static View row(TabMute tab, int position) {
        // A null convert view makes the adapter inflate a new row each time, so its texts and
        // listeners match the entry's current state.
        return tab.adapter.getView(position, null, tab.listView);
    }

    private static String time(TabMute tab) {
        return ((TextView) row(tab, 0).findViewById(R.id.tab_mute_list_item_time_text)).getText().toString();
    }

    private MuteEntry create(TabMute tab, String keyword, int duration) throws Exception {
        tab.findViewById(R.id.tab_mute_create_button).performClick();
        KeywordMuteDialog dialog = tab.keywordDialog;
        dialog.keywordField.setText(keyword);
        dialog.timeButton.performClick();
        pick(duration);
        dialog.createButton.performClick();
        assertFalse(dialog.isShowing());
        // The new or replaced mute is expected at row 0, which the following checks rely on.
        return (MuteEntry) tab.adapter.getItem(0);
    }

    @Test
    public void j1KeywordMuteFiltersTimelines() throws Exception {
        TabMute tab = openMutes();
        // the second duration, 30 minutes from Create; the same keyword again replaces the mute
        long before = System.currentTimeMillis();
        long expires = create(tab, "COFFEE", 1).getExpiresAt();
        // The expiry must lie between the clock before the click plus 30 minutes and the clock
        // after it plus 30 minutes; at a start of 1,000,000 ms that is at least 2,800,000.
        assertTrue(expires >= before + 30 * 60000 && expires <= System.currentTimeMillis() + 30 * 60000);
        // Fifth duration, until stopped, stores -1; the differing case still replaces the earlier
        // entry, so the list keeps one row.
        assertEquals(-1, create(tab, "coffee", 4).getExpiresAt());
        assertEquals(1, tab.adapter.getCount());
        assertEquals("Until stopped", time(tab));
        waitFor(() -> coffee().isMuted());
        assertTrue(coffeeHidden());
        // change its duration, then cancel it: the tweet comes back
        row(tab, 0).findViewById(R.id.tab_mute_list_item_main).performClick();
        // Fourth duration, shown as "60 min left".
        pick(3);
        assertEquals("60 min left", time(tab));
        row(tab, 0).findViewById(R.id.tab_mute_list_item_main).performClick();
        // On an active mute the first option stops it without removing the row.
        pick(0);
        assertEquals("Stopped", time(tab));
        waitFor(() -> !coffee().isMuted());
        assertFalse(coffeeHidden());
        // a stopped mute's first option deletes it
        row(tab, 0).findViewById(R.id.tab_mute_list_item_main).performClick();
        pick(0);
        assertEquals(0, tab.adapter.getCount());
        // Deletion also clears the stored mutes of account 1001, not just the list.
        assertEquals(0, MuteEntry.getMutes(a, 1001).length);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_mute_description).getVisibility());
    }

    @Test
    public void activeMuteDeletedAfterConfirm() throws Exception {
        TabMute tab = openMutes();
        create(tab, "coffee", 4);
        waitFor(() -> coffee().isMuted());
        row(tab, 0).findViewById(R.id.tab_mute_list_item_delete).performClick();
        // NO keeps the active mute; only YES removes it and unhides the tweet.
        press(tab.deleteDialog, DialogButton.NO);
        assertEquals(1, tab.adapter.getCount());
        row(tab, 0).findViewById(R.id.tab_mute_list_item_delete).performClick();
        press(tab.deleteDialog, DialogButton.YES);
        assertEquals(0, tab.adapter.getCount());
        waitFor(() -> !coffee().isMuted());
    }

    /** Rows freed when the screen was left are judged again when shown, so a mute made meanwhile hides them. */
    @Test
    public void muteMadeWhileRowsAreFreedHidesThemWhenShown() throws Exception {
        TabMute tab = openMutes();
        create(tab, "no such words", 4);
        settle();
        TimelineElement last = (TimelineElement) home.getAdapter().getItem(home.getAdapter().getCount() - 1);
        String text = last.getText();
        // Leaving and returning frees the rows; the next mute is made while they are freed.
        screen.pause().resume();
        assertTrue(last.isFreed());
        // Uses up to the first 50 characters of that tweet, the longest keyword allowed, so the
        // new mute matches it.
        create(tab, text.substring(0, Math.min(text.length(), 50)), 4);
        settle();
        assertTrue(hidden(last));
    }

    @Test
    public void muteLimits() throws Exception {
        TabMute tab = openMutes();
        // keyword: not empty, at most 50 characters
        tab.findViewById(R.id.tab_mute_create_button).performClick();
        KeywordMuteDialog dialog = tab.keywordDialog;
        // Whitespace and line breaks alone count as no keyword.
        dialog.keywordField.setText(" \n ");
        dialog.createButton.performClick();
        assertEquals("Enter a keyword to mute.", message(dialog.errorDialog));
        dialog.keywordField.setText("x".repeat(51));
        dialog.createButton.performClick();
        assertEquals("A keyword can be at most 50 characters.", message(dialog.errorDialog));
        // A refused keyword leaves the create dialog open for correction.
        assertTrue(dialog.isShowing());
        dialog.keywordField.setText("x".repeat(50));
        dialog.createButton.performClick();
        assertEquals(1, tab.adapter.getCount());
        // a timed mute's verdict on a tweet lasts until the mute ends
        MuteEntry.saveMute(a, new MuteEntry(1001, "coffee", System.currentTimeMillis() + 3000));
        assertTrue(MuteEntry.applyMute(a, 1001, coffee()));
        assertTrue(MuteEntry.isElementMuted(a, 1001, coffee()));
        // Once the expiry passes the tweet is no longer judged muted.
        waitFor(() -> !MuteEntry.isElementMuted(a, 1001, coffee()));
        // only active mutes count toward the limit of 50
        for (int i = 1; i < 50; i++) {
            MuteEntry.saveMute(a, new MuteEntry(1001, "k" + i, -1));
        }
        tab.refreshList();
        tab.findViewById(R.id.tab_mute_create_button).performClick();
        assertEquals("You can have at most 50 mutes at a time.", message(tab.limitDialog));
    }
}
