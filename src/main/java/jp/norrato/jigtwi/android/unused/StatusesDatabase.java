/*
 * SQLite helper for "statuses.db" (schema version 1), with a single statuses table that stores a
 * type, optional data and a serialized `ResponseList` blob. `popStatus` works like a queue pop: it
 * reads the first row of an unordered select, deletes that row by id, then rebuilds the list with
 * Java object deserialization. Any exception on that path is logged and turned into a null result,
 * and the cursor is closed in every case.
 */
package jp.norrato.jigtwi.android.unused;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.ResponseList;

public final class StatusesDatabase extends SQLiteOpenHelper {
	
	public StatusesDatabase(Context context) {
		super(context, "statuses.db", null, 1);
		DebugLog.verboseMark();
	}

	@Override
	public final void onCreate(final SQLiteDatabase db) {
		DebugLog.verboseMark();
		// `id` is AUTOINCREMENT, so ids are never reused after a row is popped.
		final String sql = "create table statuses(" +
		"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"type text not null, " +
		"data text, " +
		"response_list blob" +
		");";
		db.execSQL(sql);
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// There is only version 1, so no migration runs here.
		DebugLog.verboseMark();
	}
	
	@SuppressWarnings("unchecked")
	public final StatusEntry popStatus() {
		DebugLog.verboseMark();
		final SQLiteDatabase db = getReadableDatabase();
		// With no ORDER BY, which row comes first is whatever SQLite returns.
		final Cursor c = db.rawQuery("select id, type, data, response_list from statuses;", new String[0]);
		try {
			c.moveToFirst();
			// An empty table returns null here, and the finally block still closes the cursor.
			if (c.getCount() == 0)
				return null;
			final int id = c.getInt(0);
			final String type = c.getString(1);
			final String data = c.getString(2); // nullable
			final byte[] blob = c.getBlob(3);
			// The row is deleted before its blob is deserialized. A blob that fails to deserialize
			// is therefore still removed, and the caller gets null.
			getWritableDatabase().delete("statuses", "id = ?", new String[] {String.valueOf(id)});
			final ByteArrayInputStream bais = new ByteArrayInputStream(blob);
			final ObjectInputStream ois = new ObjectInputStream(bais);
			final ResponseList list = (ResponseList)ois.readObject();
			return new StatusEntry(type, data, list);
		}
		catch (Exception e) {
			DebugLog.logException(e);
		}
		finally {
			c.close();
		}
		return null;
	}
	
}
