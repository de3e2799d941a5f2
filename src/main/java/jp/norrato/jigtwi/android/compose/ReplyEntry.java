/*
 * A mention history row, holding an id, the mentioned screen name and the owning user id, with
 * static helpers that keep a newest-first list of at most 20 names per user id in ReplyHistory
 * through ReplyHistoryDao. Before reading or saving, a user id with no rows is seeded with a
 * default name. saveUserMentions takes each match of the USER pattern from a text and moves a
 * repeated name to the newest position by deleting and re-inserting it. It then trims that user's
 * rows beyond 20. Errors are swallowed for each mention separately, so one failing name does not
 * stop the rest.
 */
package jp.norrato.jigtwi.android.compose;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.regex.Matcher;

import jp.norrato.jigtwi.android.DatabaseHelper;
import jp.norrato.jigtwi.android.twitter.AutoLinkType;

public final class ReplyEntry {
    /** プライマリキー */
    private long id;
    /** ユーザーのスクリーン名 */
    private String screenName;
    /** ユーザーのID */
    private long userId;

    public ReplyEntry() {
        super();
    }
    /**
     * New mention entries are created only inside this class; the public no-argument constructor
     * serves the DAO's row mapping.
     */
    private ReplyEntry(String screenName, long userId) {
        this();
        this.screenName = screenName;
        this.userId = userId;
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final String getScreenName() {
        return this.screenName;
    }

    public final void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public final long getUserId() {
        return this.userId;
    }

    public final void setUserId(long userId) {
        this.userId = userId;
    }

    public static ReplyEntry[] loadRecent(Context context, long userId) {
        ensureDefaultExists(context, userId);
        // The user id is a bound argument. Results come newest first by descending _id and are
        // capped at 20.
        ReplyEntry[] array = ReplyHistoryDao.findAll(context, "userId=?", new String[] {
                String.valueOf(userId)
        }, "_id desc", "20");

        return array;
    }

    private static void ensureDefaultExists(Context context, long userId) {
        ReplyEntry[] entries = ReplyHistoryDao.findAll(context, "userId=?", new String[] {
                String.valueOf(userId)
        }, null, null);

        // Only this user id's rows count, so another user's history does not prevent the seeding.
        if (entries.length == 0) {
            ReplyHistoryDao.saveAll(new ReplyEntry[] {
                new ReplyEntry("@jigtwi_android", userId)
            }, context);
        }        
    }
    
    public static void saveUserMentions(Context context, long userId, String text) {
        ensureDefaultExists(context, userId);
        Matcher m = AutoLinkType.USER.getPattern().matcher(text);

        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();

            while (m.find()) {
                // group(1) of the USER pattern is stored as the screen name.
                String screenName = m.group(1);
                ReplyEntry newEntry = new ReplyEntry(screenName, userId);
                // This try covers a single mention, so a failure on one name moves on to the next
                // match.
                try {
                    // The where clause writes userId and screenName while the columns are userid
                    // and screenname; SQLite matches column names without regard to case.
                    ReplyEntry[] existingEntries = ReplyHistoryDao.queryEntries(db,
                            "userId=? and screenName=?", new String[] {
                                    "" + newEntry.userId, newEntry.screenName
                            }, null, null);
                    if (existingEntries.length > 0) {
                        // 同名エントリがあれば削除
                        ReplyHistoryDao.deleteEntry(existingEntries[0], db);
                    }

                    // 新しいエントリを保存
                    ReplyHistoryDao.saveAll(new ReplyEntry[] {
                        newEntry
                    }, db);

                    // 現在の件数を取得
                    // 最新の取込データが先頭に来るようにする
                    ReplyEntry[] replyUsers = ReplyHistoryDao.queryEntries(db,
                            "userId=?", new String[] {
                                    "" + newEntry.userId
                            }, "_id desc", null);

                    // 古いデータを削除
                    final int REPLY_USERS_MAX = 20;
                    // Only this user's rows are trimmed. For example, with 21 rows sorted newest
                    // first, index 20, the oldest, is deleted.
                    for (int i = REPLY_USERS_MAX; i < replyUsers.length; i++) {
                        ReplyHistoryDao.deleteEntry(replyUsers[i], db);
                    }
                } catch (Throwable e) {
                    // エラーが発生してもなにもしない
                }
            }
        } catch (Exception e) {
            // 保存できなくても無視
            // なんのエントリも無い場合はデフォルトのみ保存
        }
    }
}
