/*
 * Opens the app's single SQLite database file at schema version 180 and owns its schema. A fresh
 * install creates every table through each store's createTable. An older file is brought forward
 * step by step in onUpgrade. Callers share one lazily created instance through getInstance, and
 * closeInstance closes it and clears the reference so the next getInstance opens a new helper.
 */
package jp.norrato.jigtwi.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.norrato.jigtwi.android.compose.HashtagHistoryDao;
import jp.norrato.jigtwi.android.compose.ReplyHistoryDao;
import jp.norrato.jigtwi.android.dl_img.ImageCacheDb;
import jp.norrato.jigtwi.android.version.VersionStore;
import jp.norrato.jigtwi.android.lists.UserListDao;
import jp.norrato.jigtwi.android.mute.MuteDatabase;
import jp.norrato.jigtwi.android.search.SearchHistoryDb;
import jp.norrato.jigtwi.android.timeline.TimelineStore;
import jp.norrato.jigtwi.android.twitter.AccountStore;
import jp.norrato.jigtwi.android.util.DebugLog;

public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Process-wide helper, created on the first getInstance call and cleared again by
     * closeInstance.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "jigtwi_data.db", null, 180);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates all tables in their current layout, so a freshly created database never goes
        // through onUpgrade.
        AccountStore.createTable(db);
        SearchHistoryDb.createTable(db);
        HashtagHistoryDao.createTable(db);
        ReplyHistoryDao.createTable(db);
        UserListDao.createTable(db);
        TimelineStore.createTable(db);
        VersionStore.createTable(db);
        MuteDatabase.createTable(db);
        ImageCacheDb.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and ordered, each running when the old version predates it; for
        // example a file at 140 runs the 150 step, the Versions rebuild, the 160 image cache
        // table, then the 172 and 180 columns, in that order.
        if (oldVersion < 130) {
            db.execSQL("ALTER TABLE Account add column latesttabposition integer");
        }
        if (oldVersion < 131) {
            TimelineStore.createTable(db);
        }
        if (oldVersion < 140) {
            VersionStore.createTable(db);
        }
        if (oldVersion < 150) {
            MuteDatabase.createTable(db);
            db.execSQL("ALTER TABLE Account add column profilebackgroundimageurl text");
            db.execSQL("ALTER TABLE Account add column isprofilebackgroundtiled integer");
            db.execSQL("ALTER TABLE Account add column profilebackgroundcolor text");
        }
        // The Versions table is rebuilt, keeping its four columns, only for files that already had
        // it; below 140 it was just created by VersionStore.createTable in its current layout.
        if (oldVersion >= 140 && oldVersion < 160) {
            db.execSQL("ALTER TABLE Versions rename to tmp_Versions");
            VersionStore.createTable(db);
            db.execSQL("insert into Versions(_id, versioncode, versionstate, previoustime) " +
                       "select _id, versioncode, versionstate, previoustime from tmp_Versions");
            db.execSQL("drop table tmp_Versions");
        }
        if (oldVersion < 160) {
            ImageCacheDb.createTable(db);
        }
        if (oldVersion < 172) {
            db.execSQL("ALTER TABLE Account add column apikeyid integer");
        }
        if (oldVersion < 180) {
            db.execSQL("ALTER TABLE TimelineElement add column tweetid integer");
        }
    }

    public static void closeInstance() {
        if (instance != null) {
            try {
                instance.close();
            } catch (Exception e) {
                DebugLog.logException(e);
            }
            // The reference is cleared even when close throws, so the next getInstance always
            // builds a new helper.
            instance = null;
        }
    }

}
