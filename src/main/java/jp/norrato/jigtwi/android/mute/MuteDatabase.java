package jp.norrato.jigtwi.android.mute;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.DatabaseHelper;

public final class MuteDatabase {
	/**
	 * queryItems reads columns by position, so this order must match the indexes used there.
	 */
	private static final String[] COLUMNS = { "_id", "userid", "type", "muteuserid", "mutescreenname", "mutekeyword", "timelimit" };

	/**
	 * A positive row id that matches a row is updated; otherwise a row is inserted and its id is
	 * written back to the entry. If any step throws, nothing is committed, so an empty array
	 * stores nothing.
	 */
	public static void saveItems(MuteEntry[] paramArrayOfMuteEntry, SQLiteDatabase paramSQLiteDatabase) {
		paramSQLiteDatabase.beginTransaction();
		try {
			// only the first entry is stored
			for (int i = 0; i <= 0; i++) {
				MuteEntry muteEntry = paramArrayOfMuteEntry[0];

				ContentValues v = new ContentValues();
				if (muteEntry.getRowId() > 0L) {
					v.put("_id", Long.valueOf(muteEntry.getRowId()));
				}
				v.put("userid", Long.valueOf(muteEntry.getUserId()));
				v.put("type", Integer.valueOf(muteEntry.getType()));
				v.put("muteuserid", Long.valueOf(muteEntry.getTargetUserId()));
				v.put("mutescreenname", muteEntry.getScreenName());
				v.put("mutekeyword", muteEntry.getKeyword());
				v.put("timelimit", Long.valueOf(muteEntry.getExpiresAt()));

				int updateCount = 0;
				if (muteEntry.getRowId() > 0L) {
					updateCount = paramSQLiteDatabase.update("MuteSetting", v, "_id=?", new String[] { muteEntry.getRowId() + "" });
				}

				// Zero updates means no row had that id. Because _id stays in the values, the
				// insert reuses the given id when it is positive.
				if (updateCount == 0) {
					long insertId = paramSQLiteDatabase.insert("MuteSetting", null, v);
					// insert returns -1 on failure, and the entry then keeps its old id.
					if (insertId > 0L) {
						muteEntry.setRowId(insertId);
					}
				}
			}

			paramSQLiteDatabase.setTransactionSuccessful();
		} catch (Throwable localThrowable) {
		}
		paramSQLiteDatabase.endTransaction();
	}

	/**
	 * Returns null if getting the helper or the readable database throws.
	 */
	public static MuteEntry[] findItems(Context paramContext, String paramString1, String[] paramArrayOfString, String paramString2) {
		MuteEntry[] arrayOfMuteEntry = null;
		try {
			DatabaseHelper datebaseHelper = DatabaseHelper.getInstance(paramContext);
			arrayOfMuteEntry = queryItems(datebaseHelper.getReadableDatabase(), paramString1, paramArrayOfString, paramString2);
		} catch (Throwable localThrowable) {
		}
		return arrayOfMuteEntry;
	}

	/**
	 * Selection, arguments and order go straight into the query. On failure this returns the
	 * entries read so far, possibly an empty array, but never null.
	 */
	public static MuteEntry[] queryItems(SQLiteDatabase paramSQLiteDatabase, String paramString1, String[] paramArrayOfString, String paramString2) {
		List localArrayList = new ArrayList();
		Cursor localCursor = null;
		try {
			localCursor = paramSQLiteDatabase.query("MuteSetting", COLUMNS, paramString1, paramArrayOfString, null, null, paramString2, null);
			try {
				int i = localCursor.getCount();
				localCursor.moveToFirst();
				for (int j = 0; j < i; j++) {
					MuteEntry localMuteEntry = new MuteEntry();
					localMuteEntry.setRowId(localCursor.getLong(0));
					localMuteEntry.setUserId(localCursor.getLong(1));
					localMuteEntry.setType(localCursor.getInt(2));
					localMuteEntry.setTargetUserId(localCursor.getLong(3));
					localMuteEntry.setScreenName(localCursor.getString(4));
					localMuteEntry.setKeyword(localCursor.getString(5));
					localMuteEntry.setExpiresAt(localCursor.getLong(6));
					localArrayList.add(localMuteEntry);
					localCursor.moveToNext();
				}
			} catch (Exception localException1) {
			}
		} catch (Exception localException) {
		}
		try {
			localCursor.close();
		} catch (Exception localException2) {
		}
		return (MuteEntry[]) localArrayList.toArray(new MuteEntry[0]);
	}

	public static void deleteItem(MuteEntry muteEntry, SQLiteDatabase paramSQLiteDatabase) {
		// Only the row id is used; the entry's other fields are ignored.
		paramSQLiteDatabase.delete("MuteSetting", "_id=" + muteEntry.getRowId(), null);
	}

	/**
	 * timelimit holds the expiry in epoch milliseconds, with -1 for no end.
	 */
	public static void createTable(SQLiteDatabase paramSQLiteDatabase) {
		StringBuilder sql = new StringBuilder();
		sql.append("create table ");
		sql.append("MuteSetting");
		sql.append(" ");
		sql.append("(_id integer primary key autoincrement,");
		sql.append("userid integer,");
		sql.append("type integer,");
		sql.append("muteuserid integer,");
		sql.append("mutescreenname text,");
		sql.append("mutekeyword text,");
		sql.append("timelimit integer");
		sql.append(")");

		paramSQLiteDatabase.execSQL(sql.toString());
	}
}
