/*
 * Stores downloaded image bytes in the SQLite table ImageDbCache, with the columns _id, url, data
 * and time, reached through the shared DatabaseHelper. upsertEntries writes a batch in one
 * transaction: it updates by row id when an entry has a positive one and inserts otherwise.
 * queryEntries reads the rows that match a caller-supplied where clause. createTable and
 * clearEntries work on a database handle the caller already holds. Exceptions inside upsertEntries
 * and queryEntries are caught and dropped, not passed to the caller.
 */
package jp.norrato.jigtwi.android.dl_img;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.DatabaseHelper;

/**
 * イメージキャッシュ操作
 */
public final class ImageCacheDb {

	/**
	 * queryEntriesFrom reads cursor columns by position, so this order must stay id, url, data,
	 * time.
	 */
	private static final String[] columns = {"_id", "url", "data", "time"};

	/**
	 * Update or insert entries.
	 */
	public static void upsertEntries(ImageCacheEntry[] entries, Context context) {
		DatabaseHelper helper = null;
		SQLiteDatabase db = null;

		try {
			helper = DatabaseHelper.getInstance(context);
			db = helper.getWritableDatabase();
			// The whole batch shares one transaction, so if any entry throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back every write in the
			// batch.
			db.beginTransaction();

			try{
				for (int i=0; i < entries.length; i++) {
					ImageCacheEntry entry = entries[i];

					// Update data.
					ContentValues val = new ContentValues();
					// An unsaved entry has rowId 0, so _id is left out and autoincrement picks the
					// new key.
					if (entry.getRowId() > 0) {
						val.put("_id", entry.getRowId());
					}
					val.put("url", entry.getUrl());
					val.put("data", entry.getData());
					val.put("time", entry.getTime());

					// _idが指定されていたらUpdateを試す
					int cnt = 0;
					// An entry with rowId 5 tries an update first; if no row has _id 5, cnt stays
					// 0 and the insert below runs, keeping 5 as its _id.
					if (entry.getRowId() > 0) {
						cnt = db.update("ImageDbCache", val, "_id=?",
								new String[]{""+entry.getRowId()});
					}
					if (cnt == 0) {
						long newId = db.insert("ImageDbCache", null, val);
						// insert returns -1 on failure, so only a real new id is written back into
						// the caller's entry object.
						if (newId > 0) {
							entry.setRowId(newId);
						}
					}
				}
				db.setTransactionSuccessful();

			} catch (Throwable t) {

			} finally {
				// The transaction is closed even when the loop throws.
				db.endTransaction();
			}

		} catch (Throwable t) {

		}
	}

	/**
	 * Query entries.
	 */
	public static ImageCacheEntry[] queryEntries(Context context, String selection, String[] selectionArgs) {
		DatabaseHelper helper = null;
		SQLiteDatabase db = null;
		ImageCacheEntry[] result = null;

		try {
			helper = DatabaseHelper.getInstance(context);
			db = helper.getReadableDatabase();
			result = queryEntriesFrom(db, selection, selectionArgs);

		} catch (Throwable t) {
			// ignore
		}
		// This is null when an exception escapes before queryEntriesFrom returns, for example
		// while opening the database.
		return result;
	}

	private static ImageCacheEntry[] queryEntriesFrom(SQLiteDatabase db, String selection, String[] selectionArgs) {
		List<ImageCacheEntry> results = new ArrayList<ImageCacheEntry>();
		Cursor cursor = null;

		try {
			try {
				cursor = db.query("ImageDbCache", columns, selection, selectionArgs, null, null, null, null);
			} catch (Exception e) {
				// A failed query gives an empty array before any cursor exists.
				return new ImageCacheEntry[0];
			}

			// The loop is driven by the row count, with one moveToNext per pass.
			int len = cursor.getCount();
			cursor.moveToFirst();

			for (int i = 0; i < len; i++) {
				ImageCacheEntry entry = new ImageCacheEntry();

				entry.setRowId(cursor.getLong(0));
				entry.setUrl(cursor.getString(1));
				entry.setData(cursor.getBlob(2));
				entry.setTime(cursor.getString(3));

				results.add(entry);

				cursor.moveToNext();
			}

		} catch (Exception e) {
			// ignore
		} finally {
			// The cursor is closed in every case; if a row fails partway through, the rows read
			// before it are still returned.
			if (cursor != null) { try { cursor.close(); } catch (Exception e) {} }
		}

		return results.toArray(new ImageCacheEntry[0]);
	}

	/**
	 * Clear entries.
	 */
	public static void clearEntries(SQLiteDatabase db) {
		// A null where clause deletes every row.
		db.delete("ImageDbCache", null, null);
	}

	/**
	 * Init table.
	 */
	public static void createTable(SQLiteDatabase db) {
		// _id autoincrements, and time is stored as text, not as a number.
		db.execSQL("create table ImageDbCache (_id integer primary key autoincrement,"
				+ "url text,data blob,time text)");
	}
}
