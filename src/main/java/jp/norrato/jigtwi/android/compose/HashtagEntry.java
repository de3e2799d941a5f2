/*
 * A hashtag history row, an id plus the tag text, with static helpers that keep a newest-first
 * history of at most 20 tags in HashtagHistory through HashtagHistoryDao. Each public helper first
 * seeds a default tag when the table has no rows. Saving a tag that is already stored deletes its
 * old row and inserts a new one, whose higher autoincrement id makes it the newest; rows beyond
 * the 20 newest are then deleted. Database errors are swallowed, so callers get no failure signal.
 */
package jp.norrato.jigtwi.android.compose;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.regex.Matcher;

import jp.norrato.jigtwi.android.DatabaseHelper;
import jp.norrato.jigtwi.android.twitter.AutoLinkType;

public final class HashtagEntry {
    /** プライマリキー */
    private long id;
    /** hashtag */
    private String hashtag;

    public HashtagEntry() {
        super();
    }

    public HashtagEntry(String hashtag) {
        this();
        this.hashtag = hashtag;
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final String getHashtag() {
        return hashtag;
    }

    public final void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }
    public static HashtagEntry[] loadRecent(Context context) {
    	ensureDefaultExists(context);
        // Results come newest first by descending _id and are capped at 20. The limit is passed as
        // query text.
        return HashtagHistoryDao.findAll(context, "_id desc", "20");
    }
    private static void ensureDefaultExists(Context context) {
        // The default tag is seeded only when the table has no rows at all.
        if (HashtagHistoryDao.findAll(context, null, null).length == 0) {
            HashtagHistoryDao.saveAll(new HashtagEntry[] {
                new HashtagEntry("#jigtwi_android")
            }, context);
        }
    }

    public static void saveHashtag(Context context, HashtagEntry newEntry) {
        ensureDefaultExists(context);
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            // Both the lookup and the trim in saveHashtagTo share this one writable database.
            saveHashtagTo(db, newEntry);
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * エントリを保存して指定された件数以下に履歴を減らします。
     * @param db db
     * @param newEntry 保存するエントリ
     */
    private static void saveHashtagTo(SQLiteDatabase db, HashtagEntry newEntry) {
        try {
            // The lookup matches the exact tag text, and only the first match is deleted. With the
            // re-insert below, this moves a repeated tag to the top instead of storing it twice.
            HashtagEntry[] existingEntries = HashtagHistoryDao.queryEntries(db,
                    "hashtag=?", new String[] { newEntry.hashtag }, null, null);
            if (existingEntries.length > 0) {
                // 同名エントリがあれば削除
                HashtagHistoryDao.deleteEntry(existingEntries[0], db);
            }

            // 新しいエントリを保存
            HashtagHistoryDao.saveAll(new HashtagEntry[] {
                newEntry
            }, db);

            // 現在の件数を取得
            // 最新の取込データが先頭に来るようにする
            HashtagEntry[] hashtags = HashtagHistoryDao.queryEntries(db, null, null, "_id desc", null);    

            // 古いデータを削除
            int max = 20;
            // Rows are sorted newest first, so with 23 rows indexes 20 to 22, the three oldest,
            // are deleted.
            for (int i = max; i < hashtags.length; i++) {
                HashtagHistoryDao.deleteEntry(hashtags[i], db);
            }
        } catch (Throwable e) {
            // エラーが発生してもなにもしない
        }
    }

    public static void saveHashtagsFromText(Context context, String text) {
        ensureDefaultExists(context);
        // Each match of the HASHTAG pattern is saved in text order, so the last tag in the text
        // ends up newest.
        Matcher m = AutoLinkType.HASHTAG.getPattern().matcher(text);

        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();

            while (m.find()) {
                // group(1) of the pattern is what gets stored as the tag.
                String hashtag = m.group(1);
                HashtagEntry newEntry = new HashtagEntry(hashtag);
                saveHashtagTo(db, newEntry);
            }
        } catch (Exception e) {
        }
    }

}
