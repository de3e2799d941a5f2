/*
 * Persists mute entries in the SQLite table MuteSetting, one row per entry with its _id as key.
 * saveItems updates a row by its id, or inserts one and writes the new id back into the entry.
 * queryItems builds entries from the columns in COLUMNS order, and findItems wraps it with the
 * shared DatabaseHelper's readable database.
 */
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
	 * The query in queryItems reads columns by index, so this order must match the setter order
	 * there.
	 */
	private static final String[] COLUMNS = { "_id", "userid", "type", "muteuserid", "mutescreenname", "mutekeyword", "timelimit" };

	public static void saveItems(MuteEntry[] entries, SQLiteDatabase db) {
		db.beginTransaction();
		try {
			// only the first entry is stored
			for (int i = 0; i <= 0; i++) {
				MuteEntry muteEntry = entries[0];

				ContentValues v = new ContentValues();
				// An entry with no positive row id is new, so _id is left out and SQLite assigns
				// one.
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
					updateCount = db.update("MuteSetting", v, "_id=?", new String[] { muteEntry.getRowId() + "" });
				}

				// Also inserts when an entry had a row id but no row matched it; the insert then
				// keeps that _id.
				if (updateCount == 0) {
					long insertId = db.insert("MuteSetting", null, v);
					if (insertId > 0L) {
						muteEntry.setRowId(insertId);
					}
				}
			}

			// Reached only when no exception was thrown. endTransaction then commits, and
			// otherwise it rolls back.
			db.setTransactionSuccessful();
		} catch (Throwable ignored) {
		}
		db.endTransaction();
	}

	/**
	 * Returns null if getting the helper or database throws; query errors inside queryItems give
	 * an empty array instead.
	 */
	public static MuteEntry[] findItems(Context context, String selection, String[] selectionArgs, String orderBy) {
		MuteEntry[] items = null;
		try {
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
			items = queryItems(databaseHelper.getReadableDatabase(), selection, selectionArgs, orderBy);
		} catch (Throwable ignored) {
		}
		return items;
	}

	public static MuteEntry[] queryItems(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy) {
		List items = new ArrayList();
		Cursor cursor = null;
		try {
			cursor = db.query("MuteSetting", COLUMNS, selection, selectionArgs, null, null, orderBy, null);
			try {
				// Walks the cursor by its count and moves to the next row after each entry is
				// built.
				int i = cursor.getCount();
				cursor.moveToFirst();
				for (int j = 0; j < i; j++) {
					MuteEntry entry = new MuteEntry();
					entry.setRowId(cursor.getLong(0));
					entry.setUserId(cursor.getLong(1));
					entry.setType(cursor.getInt(2));
					entry.setTargetUserId(cursor.getLong(3));
					entry.setScreenName(cursor.getString(4));
					entry.setKeyword(cursor.getString(5));
					entry.setExpiresAt(cursor.getLong(6));
					items.add(entry);
					cursor.moveToNext();
				}
			} catch (Exception ignored) {
			}
		} catch (Exception ignored) {
		}
		try {
			cursor.close();
		} catch (Exception ignored) {
		}
		// With no matches the result is an empty array, not null.
		return (MuteEntry[]) items.toArray(new MuteEntry[0]);
	}

	public static void deleteItem(MuteEntry muteEntry, SQLiteDatabase db) {
		// Deletes by the entry's row id only.
		db.delete("MuteSetting", "_id=" + muteEntry.getRowId(), null);
	}

	/**
	 * Each column maps to one MuteEntry field, and timelimit holds getExpiresAt().
	 */
	public static void createTable(SQLiteDatabase db) {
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

		db.execSQL(sql.toString());
	}
}
