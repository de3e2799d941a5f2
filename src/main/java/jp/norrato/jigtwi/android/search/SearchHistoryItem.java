/*
 * Holds one stored search-history or trend entry, plus the static routines that write such entries
 * through SearchHistoryDb. The type is kept twice, as a SearchType and as its name string. Both
 * setters keep the pair in step, and the database queries filter on that name. saveHistory
 * re-saves a repeated keyword as a new row and keeps only the 50 rows with the highest _id for its
 * type. saveTrends replaces all trend rows with a fetched list.
 */
package jp.norrato.jigtwi.android.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.norrato.jigtwi.android.DatabaseHelper;

import twitter4j.Trend;

public final class SearchHistoryItem {
    private long id;
    private String searchType;
    private SearchType type;
    private String keyword;

    /**
     * Leaves type and searchType null until a setter runs, so getType returns null meanwhile.
     */
    public SearchHistoryItem() {
        // NOP
    }
    public SearchHistoryItem(final SearchType type, final String keyword) {
        setType(type);
        this.keyword = keyword;
    }

    public final long getId() {
        return id;
    }
    public final void setId(final long id) {
        this.id = id;
    }
    public final String getSearchType() {
        return searchType;
    }
    /**
     * valueOf throws IllegalArgumentException for a name that matches no SearchType and
     * NullPointerException for null, so only stored enum names may be passed.
     */
    public final void setSearchType(final String searchType) {
        this.searchType = searchType;
        this.type = SearchType.valueOf(searchType);
    }
    public final SearchType getType() {
        return type;
    }
    /**
     * Keeps searchType equal to type.name(); a null type throws NullPointerException here.
     */
    private void setType(final SearchType type) {
        this.type = type;
        this.searchType = type.name();
    }
    public final String getKeyword() {
        return keyword;
    }
    public final void setKeyword(final String keyword) {
        this.keyword = keyword;
    }

    public static void saveHistory(final Context context, final SearchHistoryItem newItem) {
        // Any failure, including a database error, is swallowed, so the caller gets no signal and
        // the rows may be left partly updated.
        try {
            final SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(context).getWritableDatabase();
            final String condition = "searchTypeStr=? and keyword=?";
            final String[] params = {newItem.searchType, newItem.keyword};
            final SearchHistoryItem[] items = SearchHistoryDb.queryAll(writableDatabase, condition, params, null, null);

            // At most one existing match is removed before the new row is saved, so a repeated
            // search of the same keyword and type leaves a single row.
            if (items.length > 0) {
                SearchHistoryDb.deleteById(items[0], writableDatabase);
            }
            SearchHistoryDb.saveAll(new SearchHistoryItem[] {newItem}, writableDatabase);

            final SearchHistoryItem[] allItems = SearchHistoryDb.queryAll(writableDatabase,
                "searchTypeStr=?", new String[]{newItem.searchType}, "_id desc", null);
            // Rows come back in descending _id order, so indices 50 and above are the overflow;
            // with 53 rows, indices 50, 51 and 52 are deleted.
            for (int i = 50; i < allItems.length; i++) {
                SearchHistoryDb.deleteById(allItems[i], writableDatabase);
            }
        } catch (final Throwable e) {
            // NOP
        }
    }

    /**
     * Unlike the two save methods, this method catches nothing; its callers in this document wrap
     * it in their own try blocks.
     */
    public static void deleteByType(final SQLiteDatabase db, final SearchType type) {
        final String condition = "searchTypeStr=?";
        final String[] params = {type.name()};
        final SearchHistoryItem[] items = SearchHistoryDb.queryAll(db, condition, params, null, null);
        for (int i = 0; i < items.length; i ++) {
            SearchHistoryDb.deleteById(items[i], db);
        }
    }

    public static void saveTrends(final Context context, final Trend[] trends) {
        try {
            final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            deleteByType(db, SearchType.TREND);
            final SearchHistoryItem[] items = new SearchHistoryItem[trends.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = new SearchHistoryItem();
                // Trends are stored in reverse order: for trends [A, B, C] the items are [C, B,
                // A].
                items[i].keyword = trends[items.length - i - 1].getName();
                // Runs after keyword is set and fills both type and searchType before the save.
                items[i].setType(SearchType.TREND);
            }
            SearchHistoryDb.saveAll(items, db);
        } catch (final Throwable e) {
            // NOP
        }
    }
}
