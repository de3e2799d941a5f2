/*
 * Stores search history items in the SearchHistory SQLite table, which has an autoincrement _id, a
 * search-type string and a keyword. saveAll writes a batch of items inside one transaction. It
 * updates rows for items that already carry a positive id and inserts the rest, then writes each
 * new row id back into its item. loadAll opens a readable database through DatabaseHelper and
 * hands off to queryAll, which builds one item per row in COLUMNS order. createTable defines the
 * schema that these reads and writes rely on.
 */
package jp.norrato.jigtwi.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.DatabaseHelper;

/**
 * 検索履歴クラスの、SQLiteを使用したDB保存・読み込み再現
 * 
 */
public final class SearchHistoryDb {
    /**
     * The order matters: queryAll reads index 0 as the id, 1 as the search type and 2 as the
     * keyword.
     */
    private static final String[] COLUMNS = new String[] { "_id", "searchtypestr", "keyword" };

    /**
     * DB保存
     * 
     * @param items
     *            検索履歴
     * @param db
     *            DB
     */
    public static void saveAll(SearchHistoryItem[] items, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            for (int i = 0; i < items.length; i++) {
                SearchHistoryItem item = items[i];
                ContentValues values = new ContentValues();
                // An id of zero or less marks an item that was never stored, so _id is left out
                // and SQLite assigns one on insert.
                if (item.getId() > 0) {
                    values.put("_id", item.getId());
                }
                values.put("searchtypestr", item.getSearchType());
                values.put("keyword", item.getKeyword());

                // New items skip the update and keep count at 0, which forces the insert below. A
                // positive id whose row no longer exists also gives 0 and is re-inserted with that
                // same id.
                int count = (item.getId() > 0) ? db.update("SearchHistory", values, "_id=?",
                        new String[] { item.getId() + "" }) : 0;
                if (count == 0) {
                    // insert returns -1 on failure, so the item's id is replaced only by a real
                    // row id.
                    long id = db.insert("SearchHistory", null, values);
                    if (id > 0) {
                        item.setId(id);
                    }
                }
            }
            // Reached only when every item was written; an exception skips it, so endTransaction
            // rolls back all writes of this call.
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            // 何もしない
        }
        // Sits after the catch, which takes any Throwable, so the transaction is closed on both
        // success and failure.
        db.endTransaction();
    }

    /**
     * DB再現
     * 
     * @param context
     *            Context
     * @param selection
     *            絞り込み
     * @param selectionArgs
     *            絞り込み条件
     * @param orderBy
     *            並び替え
     * @param limit
     *            検索件数
     * @return 有効な履歴。例外発生時はnull
     */
    public static SearchHistoryItem[] loadAll(Context context, String selection, String[] selectionArgs,
            String orderBy, String limit) {
        // Stays null only if an exception escapes, which lets callers tell a failure apart from an
        // empty history.
        SearchHistoryItem[] loadItems = null;
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            loadItems = queryAll(db, selection, selectionArgs, orderBy, limit);
        } catch (Throwable e) {
            // 何もしない
        }
        return loadItems;
    }

    /**
     * DBを再現する。開いたカーソルは閉じる
     * 
     * @param db
     *            DB
     * @param selection
     *            絞り込み
     * @param selectionArgs
     *            絞り込み条件
     * @param orderBy
     *            並び替え
     * @param limit
     *            検索件数
     * @return 有効なデータ。なければ0個のSearchHistoryItem[]
     */
    public static SearchHistoryItem[] queryAll(SQLiteDatabase db, String selection,
            String[] selectionArgs, String orderBy, String limit) {
        // Items are collected as they are read, so the rows read before an error are still
        // returned.
        List<SearchHistoryItem> list = new ArrayList<SearchHistoryItem>();

        Cursor c = null;
        try {
            c = db.query("SearchHistory", COLUMNS, selection, selectionArgs, null, null, orderBy,
                    limit);
            // The loop runs getCount() times instead of testing moveToNext, so moveToFirst must
            // come first; with zero rows nothing is read.
            int count = c.getCount();
            c.moveToFirst();
            // This inner catch stops at the first row that fails but keeps the rows already added
            // to list.
            try {
                for (int i = 0; i < count; i++) {
                    SearchHistoryItem item = new SearchHistoryItem();
                    item.setId(c.getLong(0));
                    item.setSearchType(c.getString(1));
                    item.setKeyword(c.getString(2));
                    list.add(item);
                    c.moveToNext();
                }

            } catch (Exception e) {
                // 何もしない
            }

        } catch (Exception e) {
            // 何もしない
        }

        // Placed outside both try blocks so the cursor is released whether or not reading failed.
        try {
            c.close();
        } catch (Exception e2) {
            // 何もしない
        }

        // An empty list gives a zero-length array, so the result is never null.
        return list.toArray(new SearchHistoryItem[0]);
    }

    /**
     * IDで検索・削除をDBで実行
     * 
     * @param item
     *            検索履歴
     * @param db
     *            DB
     */
    public static void deleteById(SearchHistoryItem item, SQLiteDatabase db) {
        // Deletes only the row whose _id equals the item's id; if no row matches, nothing changes.
        db.delete("SearchHistory", "_id=" + item.getId(), null);
    }
    
    
    /**
     * DB消去
     * 
     * @param db
     *            DB
     */
    public static void clearAll(SQLiteDatabase db) {
        // SearchHistory テーブルの中身を全消去
        db.delete("SearchHistory", null, null);
    }

    /**
     * テーブルを作成
     * 
     * @param db
     *            DB
     */
    public static void createTable(SQLiteDatabase db) {
        // autoincrement stops SQLite from reusing the ids of deleted rows, so an id once stored in
        // an item never names a later, different row.
        db.execSQL("create table SearchHistory (_id integer primary key autoincrement,"
                + "searchtypestr text,keyword text)");
    }
}
