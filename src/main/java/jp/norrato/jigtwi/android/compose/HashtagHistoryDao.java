/*
 * Data access for the HashtagHistory SQLite table, which has the columns _id and hashtag, opened
 * through DatabaseHelper. The Context overloads open the database and pass to the SQLiteDatabase
 * overloads, which HashtagEntry also calls directly so that several writes share one database.
 * Reads map cursor rows to HashtagEntry objects in query order. Writes update a row by id or else
 * insert it. Most failures are caught: a failed query gives an empty array, findAll gives null
 * when the database cannot be opened, and a failed save stops without a signal.
 */
package jp.norrato.jigtwi.android.compose;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.DatabaseHelper;

/**
 * hashtag履歴のデータアクセス用クラス
 */
public final class HashtagHistoryDao {
    /**
     * This order fixes the cursor indexes in queryEntries: 0 is the id and 1 is the hashtag.
     */
    private static final String[] columns = new String[] { "_id","hashtag" };

	/**
	 * 全エントリを保存します。
	 * @param entries 保存するリスト
	 * @param context コンテキスト
	 */
    public static void saveAll(HashtagEntry[] entries, Context context) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            saveAll(entries, db);
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 全エントリを保存します。
     * @param entries 保存するリスト
     * @param db データベース
     */
    public static void saveAll(HashtagEntry[] entries, SQLiteDatabase db) {
        // All entries go in one transaction, which commits only if the loop reaches
        // setTransactionSuccessful. An exception partway through rolls back every row of this
        // call.
        db.beginTransaction();
        try {
            for (int i = 0; i < entries.length; i++) {
                HashtagEntry entry = entries[i];
                ContentValues values = new ContentValues();

                // An id of zero or less means the entry is not yet stored, so no _id is put and
                // SQLite assigns one.
                if (entry.getId() > 0) {
                    values.put("_id", entry.getId());
                }

                values.put("hashtag", entry.getHashtag());

                boolean updated = false;
                if (entry.getId() > 0) {
                    // 更新を試みる
                    int count = db.update("HashtagHistory", values, "_id=?", new String[] { "" + entry.getId() });
                    if (count > 0) {
                        // 更新できたら終了
                        updated = true;
                    }
                }

                if (!updated) {
                    // 挿入
                    long id = db.insert("HashtagHistory", null, values);
                    if (id > 0) {
                        entry.setId(id);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            // ignore
        }
        // This is reached whether or not the loop failed, ending the transaction begun above.
        db.endTransaction();
    }

    /**
     * 全レコードを順番も保持して返します。１件も無い場合は空の配列が返ります。
     * @param context コンテキスト
     * @param orderby order by 句
     * @param limit limit 句
     * @return 全レコードの配列
     */
    public static HashtagEntry[] findAll(Context context, String orderby, String limit) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = helper.getReadableDatabase();
            // A null order or limit means no ORDER BY or no LIMIT.
            return queryEntries(db, null, null, orderby, limit);
        } catch (Throwable e) {
            return null;
        }
    }

	/**
	 * クエリの結果を返します。
	 * @param db データベース
	 * @param where where句
	 * @param whereArgs where引数
	 * @param orderBy order By
	 * @param limit limit
	 * @return クエリの結果
	 */
    public static HashtagEntry[] queryEntries(SQLiteDatabase db, String where, String[] whereArgs, String orderBy, String limit) {
        List<HashtagEntry> result = new ArrayList<HashtagEntry>();
        Cursor c = null;
        try {
            // A failed query leaves c null. The NullPointerExceptions this causes in the next two
            // blocks are caught, so the caller gets an empty array.
            c = db.query("HashtagHistory", columns, where, whereArgs, null, null, orderBy, limit);
        } catch (Exception e) {
            // ignore
        }

        try {
            int count = c.getCount();
            // Exactly getCount rows are read, starting from the first; an empty result gives an
            // empty array.
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                HashtagEntry entry = new HashtagEntry();
                entry.setId(c.getLong(0));
                entry.setHashtag(c.getString(1));
                result.add(entry);
                c.moveToNext();
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            c.close();
        } catch (Exception e) {
            // ignore
        }

        return result.toArray(new HashtagEntry[] {});
    }

    /**
     * 指定のidのレコードを削除します。
     * @param arg エントリ
     * @param db データベース
     */
    public static void deleteEntry(HashtagEntry arg, SQLiteDatabase db) {
        // The delete is by the entry's numeric id, so an entry that was never stored, with id 0,
        // matches no row.
        String where = "_id" + "=" + arg.getId();
        db.delete("HashtagHistory", where, null);
    }

    /**
     * 全レコードを削除します。
     * @param db データベース
     */
    public static void clearAll(SQLiteDatabase db) {
        db.delete("HashtagHistory", null, null);
    }

    /**
     * create table するSQLを実行します。
     * @param db データベース
     */
    public static void createTable(SQLiteDatabase db) {
        // With AUTOINCREMENT, ids keep rising and deleted ids are never reused, which the
        // newest-first ordering by _id depends on.
        db.execSQL("create table HashtagHistory (" +
                "_id" + " integer primary key autoincrement," +
                "hashtag" + " text" +
                ")");
    }
}
