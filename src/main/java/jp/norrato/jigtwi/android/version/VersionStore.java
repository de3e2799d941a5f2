/*
 * Reads and writes version-check rows in the Versions table through the shared DatabaseHelper.
 * save upserts each record by id inside one transaction, query wraps queryVersions, and
 * createTable defines the four columns in the order the cursor reads them by index.
 */
package jp.norrato.jigtwi.android.version;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.DatabaseHelper;

public final class VersionStore {

	private static final String[] columns = new String[] {
		"_id",
		"versioncode",
		"versionstate",
		"previoustime"
	};

	public static void save(VersionInfo[] records, Context context) {

		try {

			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

			SQLiteDatabase db = databaseHelper.getWritableDatabase();

			db.beginTransaction();

			try {

				for (int i = 0; i < records.length; i++) {

					VersionInfo record = records[i];

					ContentValues cv = new ContentValues();

					// Only a positive id is written, so a record with id 0 gets a new
					// autoincrement id from the insert.
					if (record.getId() > 0) {
						cv.put("_id", record.getId());
					}

					cv.put("versioncode", record.getVersionCode());
					cv.put("versionstate", record.getState());
					cv.put("previoustime", record.getPreviousTime());

					int count = 0;

					if (record.getId() > 0) {

						count = db.update("Versions", cv,
								"_id=?", new String[] {
								"" + record.getId()
						});

					}

					// An update that touched no row, or a record without an id, falls back to an
					// insert, and a successful insert's id is stored back into the record.
					if (count == 0) {
						long id = db.insert("Versions", null, cv);

						if (id > 0) {
							record.setId(id);
						}
					}

				}

				// A throw before this line skips it, so endTransaction rolls back every record
				// saved in this call.
				db.setTransactionSuccessful();

			} catch (Throwable e) {
			}

			db.endTransaction();

		} catch (Throwable e) {
		}

	}

	/**
	 * Returns null when the database cannot be opened. A failing query inside queryVersions
	 * instead gives the rows read so far, possibly none.
	 */
	public static VersionInfo[] query(Context context, String selection, String[] selectionArgs, String orderBy, String limit) {

		VersionInfo[] records = null;

		try {

			SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

			records = queryVersions(db, selection, selectionArgs, orderBy, limit);

		} catch (Throwable e) {
		}

		return records;
	}

	private static VersionInfo[] queryVersions(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy, String limit) {

		Cursor cursor = null;
		List<VersionInfo> records = new ArrayList<VersionInfo>();

		try {
			cursor = db.query("Versions", columns, selection, selectionArgs, null, null, orderBy, limit);
			int num = cursor.getCount();
			cursor.moveToFirst();

			for (int i = 0; i < num; i++) {

				VersionInfo record = new VersionInfo();
				record.setId(cursor.getLong(0));
				record.setVersionCode(cursor.getInt(1));
				record.setState(cursor.getInt(2));
				record.setPreviousTime(cursor.getLong(3));

				records.add(record);

				cursor.moveToNext();
			}

		} catch (Exception e) {
		}

		try {
			cursor.close();
		} catch (Exception e) {
		}

		return records.toArray(new VersionInfo[] {});
	}

	public static void createTable(SQLiteDatabase db) {

		String sql = "create table Versions (" +
				"_id integer primary key autoincrement," +
				"versioncode integer," +
				"versionstate integer," +
				"previoustime integer" +
				")";

		db.execSQL(sql);

	}

}
