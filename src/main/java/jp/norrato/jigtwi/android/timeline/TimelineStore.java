package jp.norrato.jigtwi.android.timeline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.DatabaseHelper;

/**
 * Stores timeline elements in the TimelineElement table. The order of columns must match the
 * cursor indexes read in queryElements.
 */
public final class TimelineStore {

	private static final String[] columns = new String[] {
			"_id","accountid","tabindex","tabstackdepth","serializeddata", "tweetid"
	};

	/**
	 * Everything runs in one transaction. Any throwable skips setTransactionSuccessful, so
	 * endTransaction rolls back the whole batch, and the error is swallowed.
	 */
	public static void saveElements(TimelineElement[] elements, Context context) {
		try {
			SQLiteDatabase db = DatabaseHelper.getInstance(context)
					.getWritableDatabase();
			long[] newIds = null;
			db.beginTransaction();
			try {
				long[] ids = new long[elements.length];
				for (int i = 0; i < elements.length; i++) {
					TimelineElement element = elements[i];
					ContentValues values = new ContentValues();
					if (element.getOrderId() > 0) {
						values.put("_id", element.getOrderId());
					}
					values.put("accountid", element.getAccountId());
					values.put("tabindex", element.getTabIndex());
					values.put("tabstackdepth", element.getTabStackDepth());
					values.put("serializeddata", element.getSerializedData());
					values.put("tweetid", element.getTweetId());
					int arg = 0;
					// Elements with orderId > 0 are updated by _id. Elements without an id, or
					// whose row is gone, are inserted, and the new row id is written back as their
					// orderId.
					if (element.getOrderId() > 0) {
						arg = db.update("TimelineElement", values, "_id=?", new String[] {
								"" + element.getOrderId()
						});
					}
					// 更新対象が無ければ新規挿入
					if (arg == 0) {
						long index = db.insert("TimelineElement", null, values);
						if (index > 0) {
							ids[i] = index;
						}
					}
				}
				db.setTransactionSuccessful();
				newIds = ids;
			} catch (Throwable e) {
			}
			db.endTransaction();
			if (newIds != null) {
				for (int i = 0; i < elements.length; i++) {
					if (newIds[i] > 0) {
						elements[i].setOrderId(newIds[i]);
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Returns null if the database cannot be opened. Returns an empty array when the query fails
	 * or matches nothing.
	 */
	public static TimelineElement[] loadElements(Context context, String where, String[] args, String sortOrder, String limit) {
		TimelineElement[] elements = null;
		try {
			SQLiteDatabase db = DatabaseHelper.getInstance(context)
					.getReadableDatabase();
			elements = queryElements(db, where, args, sortOrder, limit);
		} catch (Throwable e) {
		}
		return elements;
	}

	private static TimelineElement[] queryElements(SQLiteDatabase db, String where, String[] args, String sortOrder, String limit) {
		List<TimelineElement> dataSet = new ArrayList<>();
		Cursor c = null;
		try {
			c = db.query("TimelineElement", columns, where, args, null, null, sortOrder, limit);
			int count = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < count; ++i) {
				TimelineElement data = new TimelineElement();
				data.setOrderId(c.getLong(0));
				data.setAccountId(c.getLong(1));
				data.setTabIndex(c.getInt(2));
				data.setTabStackDepth(c.getInt(3));
				data.setSerializedData(c.getBlob(4));
				data.setTweetId(c.getLong(5));
				dataSet.add(data);
				c.moveToNext();
			}
		} catch (Exception e) {
		}
		try {
			// c is null when the query threw; the catch absorbs that.
			c.close();
		} catch (Exception e) {
		}
		return dataSet.toArray(new TimelineElement[0]);
	}

	public static void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table TimelineElement (");
		// The autoincrement _id is the orderId that saveElements updates by.
		sb.append("_id integer primary key autoincrement,");
		sb.append("accountid integer,");
		sb.append("tabindex integer,");
		sb.append("tabstackdepth integer,");
		sb.append("serializeddata blob,");
		sb.append("tweetid integer");
		sb.append(")");
		db.execSQL(sb.toString());
	}

}
