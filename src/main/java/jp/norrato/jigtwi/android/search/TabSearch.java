/*
 * Builds and drives the search page: a row of type buttons, a keyword box, and a history list
 * backed by SearchHistoryDb. The chosen SearchType lives in the SearchTab behind tabInfo, and most
 * methods read it back through currentSearchType. For that reason selectTab must run before
 * reloadHistory, refreshHistoryView and updateTrendVisibility, or they show the previous type. A
 * search saves the keyword, reloads the list and opens a result tab or a browser. The trend type
 * instead lists fetched trends, which TrendsTask refreshes once the account's last fetch time is
 * older than the refresh interval. setupContent must run first, since it assigns the views and
 * adapter that the other methods use.
 */
package jp.norrato.jigtwi.android.search;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.norrato.jigtwi.android.DatabaseHelper;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabPage;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.compose.HashtagEntry;
import jp.norrato.jigtwi.android.pref.SearchLanguage;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.users.UsersTab;
import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ListScrollController;
import jp.norrato.jigtwi.android.view.MyEditText;
import jp.norrato.jigtwi.android.view.ScrollPositionHandler;

import twitter4j.TwitterException;

public class TabSearch extends TabPage implements TextView.OnEditorActionListener, ScrollPositionHandler {
    private static int refreshIntervalMillis = 600000; // 10 minutes
    public TabSearch(final Context context) {
        super(context);
    }
    public TabSearch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public TabSearch(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    protected MyEditText searchInput;

    /**
     * Indexed by SearchType ordinal; selectTab maps an index back through SearchType.values().
     */
    private View[] tabButtons;

    private ImageView trendIcon;

    /**
     * Rows of the current type, in descending _id order, as last loaded. The positions passed by
     * the adapter's listeners index this array directly, so it must match what the adapter holds.
     */
    private SearchHistoryItem[] histories;
    private ListView historyList;
    protected SearchHistoryAdapter historyAdapter;
    protected AppDialog deleteAllDialog;
    protected AppDialog errorDialog;
    @Override
    public void onFinishInflate() {
        DebugLog.verboseMark();
    }
    @Override
    public final void setupContent() {
        loadImage();

        // One button per SearchType; each button id must be present in the layout, or
        // setOnClickListener throws.
        final SearchType[] types = SearchType.values();
        tabButtons = new View[types.length];
        for (final SearchType tabType : types) {
            final View button = findViewById(tabType.getButtonId());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // selectTab stores the new type first, and the calls after it read that type
                    // back, so reordering them would show the old type's data.
                    hideKeyboard();
                    selectTab(view);
                    updateTrendVisibility();
                    // Only the trend type checks the fetch time when switching types.
                    if (isTrendType()) {
                        refreshTrendsIfStale();
                    }
                    reloadHistory();
                    refreshHistoryView();
                }
            });
            tabButtons[tabType.ordinal()] = button;
        }
        final SearchType currentType = currentSearchType();
        selectTab(tabButtons[currentType.ordinal()]);

        searchInput = (MyEditText) findViewById(R.id.tab_search_text);
        searchInput.setOnEditorActionListener(this);
        // Puts back the text that recycle() saved.
        searchInput.setText(((SearchTab) tabInfo).getKeyword());
        searchInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                DebugLog.verboseMark();
                ((TabViewActivity) tabHost).setFooterVisibility(View.GONE);
            }
        });
        updateTrendVisibility();

        final ImageButton clearText = (ImageButton) findViewById(R.id.tab_search_text_clear_button);
        clearText.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                searchInput.setText("");
            }
        });

        final ImageButton search = (ImageButton) findViewById(R.id.tab_search_search_button);
        search.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                performSearch();
            }
        });

        historyList = (ListView) findViewById(R.id.tab_search_history_list);
        historyList.setScrollingCacheEnabled(false);
        // Each handler below receives a row position and indexes histories or the adapter with it.
        historyAdapter = new SearchHistoryAdapter(historyList.getContext(),
            new HistoryDeleteListener() {
                @Override
                public final void onDelete(final int position) {
                    deleteHistoryItem(position);
                }
            }, new HistoryPutListener() {
                @Override
                public final void onPut(final int position) {
                    fillSearchText(position);
                }
            }, new HistoryClickListener() {
                @Override
                public final void onClick(final int position) {
                    onHistoryClicked(position);
                }
            }
        );
        final View footerView = LayoutInflater.from(context).inflate(R.layout.list_transparent_footer, null);
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        historyList.addFooterView(footerView, null, false);
        historyList.setAdapter(historyAdapter);

        // histories must be loaded first, because refreshHistoryView copies from it.
        reloadHistory();
        refreshHistoryView();

        final Button deleteAllButton = (Button) findViewById(R.id.tab_search_delete_all_button);
        deleteAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final String message = getString(R.string.tab_search_delete_all_confirm);
                deleteAllDialog = DialogFactory.newConfirmDialog(context, message, new OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        // The dialog tags its buttons; only the YES tag deletes, and any other tag
                        // does nothing here.
                        if (view.getTag().equals(DialogButton.YES.toString())) {
                            deleteAllHistory();
                        }
                    }
                });
                deleteAllDialog.show();
            }
        });

        // Runs on every setup whatever type is selected, so opening the page with a stale fetch
        // time starts a fetch.
        refreshTrendsIfStale();

        ((SearchTab) tabInfo).setListener(new SearchCallback() {
            @Override
            public void onSelect() {
                hideKeyboard();
            }
        });
    }
    /**
     * Compares now with the account's last fetch time in milliseconds. A fetch 11 minutes ago
     * gives 660000 > 600000 and starts a new TrendsTask, while 9 minutes does not. A last time of
     * 0 always triggers a fetch.
     */
    final void refreshTrendsIfStale() {
        // 更新間隔が10分以上離れていたら更新
        if (System.currentTimeMillis() - getAccount().getLastGetTrendTime() > refreshIntervalMillis) {
            DebugLog.verbose("GetTrend!!!");
            // saveState is called only when this page is showing trends; stopTrendLoading later
            // calls restoreState.
            if (isSearchTabActive() && isTrendType()) {
                tabHost.saveState();
            }
            trendTask = new TrendsTask(TabSearch.this);
            trendTask.execute();
        }
    }
    /**
     * Keeps the typed text in tabInfo so setupContent can put it back when the page is built
     * again.
     */
    @Override
    public final void recycle() {
        DebugLog.verboseMark();
        ((SearchTab) tabInfo).setKeyword(searchInput.getText().toString());
    }
    private SearchType currentSearchType() {
        return ((SearchTab) tabInfo).getType2();
    }

    /**
     * Fills the box with the keyword plus a trailing space and puts the cursor at the end, ready
     * for another word; "cats" becomes "cats " with the cursor at 5.
     */
    protected final void fillSearchText(final int position) {
        final String keyword = histories[position].getKeyword();
        searchInput.setText(keyword + " ");
        final int length = searchInput.length();
        searchInput.setSelection(length);
        ((TabViewActivity) tabHost).setFooterVisibility(View.GONE);
        searchInput.requestFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Trend rows open a result tab directly, with SearchLanguage.ALL and marked as loaded, and are
     * not added to the history. Other types fill the box and go through performSearch, which also
     * re-saves the keyword.
     */
    protected final void onHistoryClicked(final int position) {
        final long accountId = tabInfo.getId2();
        final SearchType currentType = currentSearchType();
        final String keyword = histories[position].getKeyword();
        if (currentType == SearchType.TREND) {
            if (isSearchTabActive()) {
                tabHost.restoreState();
            }
            final TweetTimeline searchTab = new TweetTimeline(accountId, TabType.SEARCH.ordinal(), context, keyword, SearchLanguage.ALL);
            searchTab.markLoaded();
            tabHost.addTab(searchTab);
            ActivityLifecycleHook.logEvent("SEARCH_TREND");
        } else {
            searchInput.setText(keyword);
            performSearch();
        }
    }

    /**
     * Replaces histories with rows of the current type in descending _id order. It does not touch
     * the adapter, so refreshHistoryView must follow.
     */
    public final void reloadHistory() {
        histories = SearchHistoryDb.loadAll(context, "searchTypeStr=?",
            new String[]{currentSearchType().name()}, "_id desc", "50"
        );
    }

    /**
     * Does nothing before setupContent creates the adapter. A null histories leaves the list
     * empty, and the header is hidden whenever the list has no rows.
     */
    public final void refreshHistoryView() {
        if (historyAdapter != null) {
            historyAdapter.clear();
            for (int i = 0; histories != null && i < histories.length; i++) {
                historyAdapter.add(histories[i]);
            }
            historyAdapter.notifyDataSetChanged();
            final View headerLayout = findViewById(R.id.tab_search_history_header_layout);
            if (headerLayout != null) {
                if (historyAdapter.getCount() == 0) {
                    headerLayout.setVisibility(View.GONE);
                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    protected final void deleteHistoryItem(final int position) {
        // Positions beyond the adapter are ignored; the item is taken from the adapter, not from
        // histories.
        if (historyAdapter.getCount() > position) {
            final SearchHistoryItem item = (SearchHistoryItem) historyAdapter.getItem(position);
            final Context context = this.context;
            try {
                SearchHistoryDb.deleteById(item, DatabaseHelper.getInstance(context).getWritableDatabase());
            } catch (final Throwable t) {
                // NOP
            }
            // The list is reloaded even if the delete failed, so it shows whatever the database
            // holds.
            reloadHistory();
            refreshHistoryView();
        }
    }

    /**
     * Removes only rows of the selected type; the histories of other types stay.
     */
    protected final void deleteAllHistory() {
        final Context context = this.context;
        final SearchType currentType = currentSearchType();
        try {
            SearchHistoryItem.deleteByType(DatabaseHelper.getInstance(context).getWritableDatabase(), currentType);
        } catch (final Throwable t) {
            // NOP
        }
        reloadHistory();
        refreshHistoryView();
    }

    /**
     * In trend mode the input is hidden and the header text swapped. The delete-all button becomes
     * INVISIBLE, which keeps its place in the layout, and its text is blanked.
     */
    final void updateTrendVisibility() {
        final boolean isTrend = isTrendType();
        final View inputLayout = findViewById(R.id.tab_search_input_layout);
        inputLayout.setVisibility(isTrend ? View.GONE : View.VISIBLE);

        final TextView historyTextView = (TextView) findViewById(R.id.tab_search_history_text);
        historyTextView.setText(getString(isTrend ? R.string.tab_search_trend_word : R.string.tab_search_history));

        final Button deleteAllButton = (Button) findViewById(R.id.tab_search_delete_all_button);
        if (isTrend) {
            deleteAllButton.setVisibility(View.INVISIBLE);
            deleteAllButton.setText(" ");
        } else {
            deleteAllButton.setVisibility(View.VISIBLE);
            deleteAllButton.setText(context.getString(R.string.tab_search_delete_all));
        }
        final TextView trendLastModified = (TextView) findViewById(R.id.tab_search_trend_last_modified);
        trendLastModified.setVisibility(isTrend ? View.VISIBLE : View.GONE);
        if (isTrend) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            // A last fetch time of 0 or less means no fetch is recorded, so the label is blanked.
            // Otherwise a fetch at 14:05 local time shows as "14:05".
            if (getAccount().getLastGetTrendTime() > 0) {
                trendLastModified.setText(
                    getString(R.string.tab_search_trend_last_modified,
                        dateFormat.format(new Date(getAccount().getLastGetTrendTime()))));
            } else {
                trendLastModified.setText("");
            }
        }
    }

    public final boolean isTrendType() {
        return currentSearchType() == SearchType.TREND;
    }

    /**
     * A view whose id matches no tab button returns early, leaving both the stored type and the
     * highlight unchanged.
     */
    protected final void selectTab(final View view) {
        boolean found = false;
        for (int i = 0; i < tabButtons.length; i++) {
            final View button = tabButtons[i];
            if (view.getId() == button.getId()) {
                final SearchType tabType = SearchType.values()[i];
                ((SearchTab) tabInfo).setType(tabType);
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }

        // Padding is read before and restored after the background change, because setting a
        // background can replace a view's padding.
        for (final View button : tabButtons) {
            final boolean selected = view.getId() == button.getId();
            // Each button must contain a TextView tagged "text", or textView is null and
            // setTextColor throws.
            final TextView textView = (TextView) button.findViewWithTag("text");
            final int lp = button.getPaddingLeft();
            final int tp = button.getPaddingTop();
            final int rp = button.getPaddingRight();
            final int bp = button.getPaddingBottom();
            if (selected) {
                button.setBackgroundResource(ColoringCache.getAttrResourceId(context, 51));
                textView.setTextColor(Color.WHITE);
                textView.setShadowLayer(1, 0, 1, Color.BLACK);
            } else {
                button.setBackgroundColor(Color.TRANSPARENT);
                textView.setTextColor(context.getResources().getColor(R.color.text_color));
                textView.setShadowLayer(0, 0, 0, 0);
            }
            button.setPadding(lp, tp, rp, bp);
        }
    }

    /**
     * Trims the keyword and returns on an empty or all-blank one before any state changes; "  cat
     * " is searched and saved as "cat".
     */
    final void performSearch() {
        String keyword = searchInput.getText().toString();
        keyword = keyword.trim();
        final SearchType currentType = currentSearchType();

        DebugLog.verbose(keyword);
        final boolean isEmpty = keyword.trim().length() == 0;
        if (isEmpty) {
            return;
        }
        if (isSearchTabActive()) {
            tabHost.restoreState();
        }
        hideKeyboard();

        // The keyword is saved before the result opens, so the history list already shows it.
        final SearchHistoryItem item = new SearchHistoryItem(currentSearchType(), keyword);
        SearchHistoryItem.saveHistory(context, item);
        reloadHistory();
        refreshHistoryView();

        final long accountId = tabInfo.getId2();
        // The TREND type matches no branch, so for it only the history is saved.
        if (currentType == SearchType.TWEET) {
            ActivityLifecycleHook.logEvent("SEARCH_TWEET", keyword);
            tabHost.addTab(new TweetTimeline(accountId, TabType.SEARCH.ordinal(), context, keyword));
            HashtagEntry.saveHashtagsFromText(context, keyword);
        } else if (currentType == SearchType.USER) {
            tabHost.addTab(new UsersTab(accountId, TabType.SEARCH.ordinal(), context, keyword));
        } else if (currentType == SearchType.WEB) {
            final String url = "http://www.google.co.jp/search?ie=utf-8&oe=utf-8&hl=ja&q=";
            // Uri.encode percent-encodes the keyword before it is appended as the q parameter; "a
            // b" becomes "a%20b".
            final String encodedKeyword = Uri.encode(keyword);
            final Uri uri = Uri.parse(url + encodedKeyword);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed because context need not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityLifecycleHook.logEvent("SEARCH_WEB", keyword);
            // If no activity can handle the intent, the exception is logged and nothing opens.
            try {
                context.startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                DebugLog.logException(e);
            }
        }
    }

    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        DebugLog.verbose(view, actionId, event);
        // Searches on the IME search action or on a key-up event delivered as an editor action;
        // returning true consumes the event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
            || (event != null && event.getAction() == KeyEvent.ACTION_UP)) {
            performSearch();
            return true;
        }
        return false;
    }

    /**
     * Non-null while a trend fetch runs; stopTrendLoading clears it, and isTrendLoading reports on
     * it.
     */
    TrendsTask trendTask;
    @Override
    public final void onCreatePage() {
        // Starts a fetch on page creation only for the trend type and only when none is running,
        // without checking the fetch time.
        if (isTrendType() && trendTask == null) {
            trendTask = new TrendsTask(TabSearch.this);
            trendTask.execute();
        }
    }
    public final boolean isTrendLoading() {
        return trendTask != null;
    }
    protected final void hideKeyboard() {
        DebugLog.verbose("close ime");
        final InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0); // Keyboard must be closed
        // Clearing focus keeps the box from holding the keyboard after it closes.
        searchInput.clearFocus();
    }
    private ListScrollController getListScroll() {
        // A new controller is built on each call, from tabInfo and historyList only.
        return new ListScrollController(this.tabInfo, this.historyList);
    }
    @Override
    public final void onStopPage() {
        getListScroll().onStopPage();
    }
    @Override
    public final void onStartPage() {
        getListScroll().onStartPage();
    }
    final boolean isSearchTabActive() {
        // True only when the host is a TabViewActivity showing the search slot, and that slot
        // holds this page's tabInfo.
        return (tabHost != null && tabHost instanceof TabViewActivity
            && ((TabViewActivity) tabHost).getCurrentTabIndex() == TabType.SEARCH.ordinal()
            && tabInfo == tabHost.getTab(TabType.SEARCH.ordinal()));
    }

    // Shows an error dialog when fetching the trends failed
    final void showTrendsError(final TwitterException e) {
        String message = getString(R.string.dialog_message_error_get_trends);
        // For rate-limit errors, the helper's message is appended to the base text.
        if (TwitterHelper.isRateLimited(e)) {
            final String subject = getString(R.string.tab_search_trend_word);
            message = message + TwitterHelper.getRateLimitMessage(context, e, subject);
        }
        final OnClickListener closeListener = new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // errorDialog is read at click time, by which point it holds the dialog created
                // below.
                errorDialog.dismiss();
            }
        };
        errorDialog = DialogFactory.newErrorDialog(context, message, closeListener);
        errorDialog.show();
    }

    // Ends the trend fetch: the task is dropped and the reload animation stopped
    static void stopTrendLoading(final TabSearch tab) {
        tab.trendTask = null;
        tab.tabHost.restoreState();
    }

    // Title bar message shown once the trends are refreshed
    static String trendTitle(final TabSearch tab) {
        return tab.getString(R.string.tab_search_trend_refreshed);
    }
}
