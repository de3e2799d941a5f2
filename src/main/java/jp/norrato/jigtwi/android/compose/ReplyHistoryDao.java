/*
 * Data access for the ReplyHistory SQLite table, which has the columns _id, screenname and userid,
 * opened through DatabaseHelper. The Context overloads open the database and pass to the
 * SQLiteDatabase overloads, which ReplyEntry also calls directly so that several writes share one
 * database. Reads map cursor rows to ReplyEntry objects in query order, with bound where
 * arguments. Writes update a row by id or else insert it. Most failures are caught: a failed query
 * gives an empty array, findAll gives null when the database cannot be opened, and a failed save
 * stops without a signal.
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
 * リプライ履歴のデータアクセス用クラス
 */
public final class ReplyHistoryDao {
    /**
     * This order fixes the cursor indexes in queryEntries: 0 is the id, 1 the screen name and 2
     * the user id.
     */
    private static final String[] columns = new String[] { "_id","screenname","userid" };

	/**
	 * 全エントリを保存します。
	 * @param entries 保存するリスト
	 * @param context コンテキスト
	 */
    public static void saveAll(ReplyEntry[] entries, Context context) {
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
    public static void saveAll(ReplyEntry[] entries, SQLiteDatabase db) {
        // All entries go in one transaction, which commits only if the loop finishes. An exception
        // partway through rolls back every row of this call.
        db.beginTransaction();
        try {
            for (int i = 0; i < entries.length; i++) {
                ReplyEntry entry = entries[i];
                ContentValues values = new ContentValues();

                // An id of zero or less means the entry is not yet stored, so no _id is put and
                // SQLite assigns one.
                if (entry.getId() > 0) {
                    values.put("_id", entry.getId());
                }

                values.put("screenname", entry.getScreenName());
                values.put("userid", entry.getUserId());

                boolean updated = false;
                if (entry.getId() > 0) {
                    // 更新を試みる
                    int count = db.update("ReplyHistory", values, "_id=?", new String[] { "" + entry.getId() });
                    if (count > 0) {
                        // 更新できたら終了
                        updated = true;
                    }
                }

                if (!updated) {
                    // 挿入
                    long id = db.insert("ReplyHistory", null, values);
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
     * 指定された where, orderBy, limit の条件にあってるレコードを無い場合は空の配列が返ります。
     * @param context コンテキスト
     * @param where where句
     * @param orderby order by 句
     * @param limit limit 句
     * @return 指定された条件のレコードの配列
     */
    public static ReplyEntry[] findAll(Context context, String where, String[] whereArg, String orderby, String limit) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = helper.getReadableDatabase();
            // A null where, order or limit leaves out that clause; whereArg fills each ? in where
            // in order.
            return queryEntries(db, where, whereArg, orderby, limit);
        } catch (Throwable e) {
            return null;
        }
    }

	/**
	 * クエリの結果を返します。
	 * @param db データベース
	 * @param where where句
	 * @param whereArg where引数
	 * @param orderBy order By
	 * @param limit limit
	 * @return クエリの結果
	 */
    public static ReplyEntry[] queryEntries(SQLiteDatabase db, String where, String[] whereArg, String orderBy, String limit) {
        List<ReplyEntry> result = new ArrayList<ReplyEntry>();
        Cursor c = null;
        try {
            // A failed query leaves c null. The NullPointerExceptions this causes in the next two
            // blocks are caught, so the caller gets an empty array.
            c = db.query("ReplyHistory", columns, where, whereArg, null, null, orderBy, limit);
        } catch (Exception e) {
            // ignore
        }

        try {
            // Exactly getCount rows are read, starting from the first; an empty result gives an
            // empty array.
            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                ReplyEntry entry = new ReplyEntry();
                entry.setId(c.getLong(0));
                entry.setScreenName(c.getString(1));
                entry.setUserId(c.getLong(2));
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

        return result.toArray(new ReplyEntry[] {});
    }

    /**
     * 指定のidのレコードを削除します。
     * @param arg エントリ
     * @param db データベース
     */
    public static void deleteEntry(ReplyEntry arg, SQLiteDatabase db) {
        // The delete is by the entry's numeric id, so an entry that was never stored, with id 0,
        // matches no row.
        String where = "_id" + "=" + arg.getId();
        db.delete("ReplyHistory", where, null);
    }

    /**
     * create table するSQLを実行します。
     * @param db データベース
     */
    public static void createTable(SQLiteDatabase db) {
        // With AUTOINCREMENT, ids keep rising and deleted ids are never reused, so ordering by _id
        // gives the order of recency.
        db.execSQL("create table ReplyHistory (" +
                "_id" + " integer primary key autoincrement," +
                "screenname" + " text," +
                "userid" + " integer" +
                ")");
    }
}
