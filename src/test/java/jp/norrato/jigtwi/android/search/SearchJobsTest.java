/*
 * Robolectric tests of the Search tab in TabViewActivity. Each test signs in account 1001, builds
 * the activity, opens the Search tab and waits for the start-up trend fetch before acting. Helpers
 * type a keyword and press the search button, and read the TweetTimeline pushed on the Search tab.
 * Other helpers send BACK straight to onKeyDown and flatten the history adapter into one
 * comma-terminated string, so order and emptiness compare in a single assertion. Seeded history is
 * stored with SearchHistoryItem.saveHistory and only reaches the list after reloadHistory and then
 * refreshHistoryView.
 */
package jp.norrato.jigtwi.android.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.view.DialogButton;

import stubs.server.TwitterStandIn;

/** I: the Search tab (tweets, web, trends and the search history). */
public class SearchJobsTest extends AppTest {

    /**
     * Set by openSearch and read by every other helper, so each test must call openSearch first.
     */
    private TabViewActivity a;

    /** Starts the app, opens the Search tab and waits for the trends fetched at start. */
    private TabSearch openSearch() throws Exception {
        // Account 1001 is signed in before the activity is built; setup() then takes the activity
        // through creation to resume in one call.
        signIn(1001);
        a = Robolectric.buildActivity(TabViewActivity.class).setup().get();
        a.findViewById(R.id.searchTabButton).performClick();
        TabSearch page = page();
        // trendTask going null marks the start-up trend fetch as done, so later row checks do not
        // race with it.
        waitFor(() -> page.trendTask == null);
        return page;
    }

    private TabSearch page() {
        // Only valid while the Search tab's own page is on top; after a search the tab holds a
        // TweetTimeline until back() closes it.
        return (TabSearch) a.getTab(TabType.SEARCH.ordinal()).getView();
    }

    private TabSearch search(String keyword) throws Exception {
        TabSearch page = page();
        // The search uses whichever search type was last selected, e.g. the web type chosen just
        // before in i2.
        page.searchInput.setText(keyword);
        page.findViewById(R.id.tab_search_search_button).performClick();
        return page;
    }

    /** Waits for the result page on the Search tab and goes back from it. */
    private TweetTimeline results(String query) throws Exception {
        // After a search the tab's top page is the pushed timeline; its type and query are
        // checked, then the wait lasts until its adapter exists and holds a row, so callers can
        // read item 0.
        TweetTimeline timeline = (TweetTimeline) a.getTab(TabType.SEARCH.ordinal());
        assertEquals(TimelineType.SEARCH, timeline.getTimelineType());
        assertEquals(query, timeline.getSearchQuery());
        waitFor(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() > 0);
        return timeline;
    }

    private void back() {
        // Only the key-down event is sent, straight to the activity's onKeyDown.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String rows(TabSearch page) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < page.historyAdapter.getCount(); i++) {
            // Each keyword is followed by a comma: two rows "train" and "coffee" give
            // "train,coffee,", an empty list gives "", and startsWith("#snow,") matches a whole
            // keyword only.
            sb.append(((SearchHistoryItem) page.historyAdapter.getItem(i)).getKeyword()).append(',');
        }
        return sb.toString();
    }

    /** Taps the view with the given id in the history row. */
    private static void tapRow(TabSearch page, int position, int id) {
        // With no recycled view and no parent, getView builds a fresh row bound to that position,
        // whose buttons carry the same listeners as the shown row.
        View row = page.historyAdapter.getView(position, null, null);
        row.findViewById(id).performClick();
    }

    @Test
    public void i1SearchTweetsOpensResultsAndSavesHistory() throws Exception {
        openSearch();
        search("coffee");
        TweetTimeline timeline = results("coffee");
        assertEquals("Coffee time", ((TimelineElement) timeline.getAdapter().getItem(0)).getText());
        back();
        // The keyword appears in the history only once the result page has been closed.
        assertEquals("coffee,", rows(page()));
    }

    @Test
    public void i2WebSearchOpensBrowser() throws Exception {
        openSearch();
        page().findViewById(R.id.tab_search_web_button).performClick();
        search("jigtwi app");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The space in the keyword is sent as %20; a web search is still recorded in the history.
        assertEquals("http://www.google.co.jp/search?ie=utf-8&oe=utf-8&hl=ja&q=jigtwi%20app", intent.getDataString());
        assertEquals("jigtwi app,", rows(page()));
    }

    @Test
    public void i3TrendsLoadRefreshAndSearch() throws Exception {
        TabSearch page = openSearch();
        View trendButton = page.findViewById(R.id.tab_search_trend_button);
        trendButton.performClick();
        // The first Trends tap lists the trends fetched at start, in their order, without waiting
        // on a new fetch.
        assertEquals("#jigtwi,#android,#テスト,#meeting,", rows(page));
        for (int i = 0; i < 7; i++) {
            // Seven posts with one hashtag make it the first trend on the next fetch.
            TwitterStandIn.postAs("bob", "Snow again #snow");
        }
        // within the ten minutes the stored trends stay; after them a tap on Trends fetches again
        Account account = a.getAccount(1001);
        // Nine minutes back is still inside the ten-minute window, so this tap keeps the stored
        // trends; settle lets any started work finish before the unchanged rows are checked.
        account.setLastGetTrendTime(System.currentTimeMillis() - 9 * 60000);
        trendButton.performClick();
        settle();
        assertEquals("#jigtwi,#android,#テスト,#meeting,", rows(page));
        // Eleven minutes back is past the window, so this tap fetches again.
        account.setLastGetTrendTime(System.currentTimeMillis() - 11 * 60000);
        trendButton.performClick();
        waitFor(() -> rows(page).startsWith("#snow,"));
        tapRow(page, 0, R.id.tab_search_history_item_text);
        TweetTimeline timeline = results("#snow");
        assertEquals("Snow again #snow", ((TimelineElement) timeline.getAdapter().getItem(0)).getText());
    }

    @Test
    public void rateLimitedTrendsShowError() throws Exception {
        // The limit is set before the tab opens, so no trends are stored and the list stays empty
        // after the error.
        TwitterStandIn.limitRate("trends/place");
        TabSearch page = openSearch();
        page.findViewById(R.id.tab_search_trend_button).performClick();
        waitFor(() -> page.errorDialog != null && page.errorDialog.isShowing());
        String message = message(page.errorDialog);
        // Only the start of the message is fixed; the rest names the limit.
        assertTrue(message, message.startsWith("Could not get the trends.\nThe API limit for "));
        assertEquals("", rows(page));
    }

    @Test
    public void i4SearchHistory() throws Exception {
        openSearch();
        // two searches made before (saved as a search saves them)
        SearchHistoryItem.saveHistory(a, new SearchHistoryItem(SearchType.TWEET, "coffee"));
        SearchHistoryItem.saveHistory(a, new SearchHistoryItem(SearchType.TWEET, "train"));
        TabSearch page = page();
        page.reloadHistory();
        page.refreshHistoryView();
        assertEquals("train,coffee,", rows(page));
        // search again from the history: the keyword moves to the top
        tapRow(page, 1, R.id.tab_search_history_item_text);
        results("coffee");
        back();
        page = page();
        assertEquals("coffee,train,", rows(page));
        // put into the box
        tapRow(page, 1, R.id.tab_search_history_item_put);
        // The put button copies the keyword into the input with a trailing space.
        assertEquals("train ", page.searchInput.getText().toString());
        // delete one, then all after the confirm
        tapRow(page, 0, R.id.tab_search_history_item_delete);
        assertEquals("train,", rows(page));
        // Delete-all only clears once the confirm dialog is answered YES, after which the history
        // header is hidden.
        page.findViewById(R.id.tab_search_delete_all_button).performClick();
        press(page.deleteAllDialog, DialogButton.YES);
        assertEquals("", rows(page));
        assertEquals(View.GONE, page.findViewById(R.id.tab_search_history_header_layout).getVisibility());
    }

    @Test
    public void historyKeepsFiftyNewestPerType() throws Exception {
        openSearch();
        // Fifty-two tweet keywords are saved, but only the fifty newest are kept: k52 down to k3.
        for (int i = 1; i <= 52; i++) {
            SearchHistoryItem.saveHistory(a, new SearchHistoryItem(SearchType.TWEET, "k" + i));
        }
        // A USER entry is kept in its own list and takes no place among the tweet keywords.
        SearchHistoryItem.saveHistory(a, new SearchHistoryItem(SearchType.USER, "alice"));
        // Saving k10 again moves it to the top without a duplicate, giving k10,k52,…,k11,k9,…,k3,
        // still fifty rows.
        SearchHistoryItem.saveHistory(a, new SearchHistoryItem(SearchType.TWEET, "k10"));
        TabSearch page = page();
        page.reloadHistory();
        page.refreshHistoryView();
        String rows = rows(page);
        assertEquals(50, page.historyAdapter.getCount());
        assertTrue(rows, rows.startsWith("k10,k52,k51,") && rows.endsWith(",k4,k3,"));
        // The user button switches the history list to USER entries.
        page.findViewById(R.id.tab_search_user_button).performClick();
        assertEquals("alice,", rows(page));
    }
}
