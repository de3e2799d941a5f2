/*
 * Maps SavedUserList objects to rows of the ListData SQLite table. It creates the table, inserts
 * or updates rows inside one transaction, deletes by row ID and reads rows back into new objects.
 * The order of the columns array matches the index reads in queryUserLists. The owner columns are
 * written and read crosswise, so a saved object reads back with the same field values.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.DatabaseHelper;

public final class UserListDao {
	
	static final String TABLE = "ListData";
	
	public static void upsertAll(SavedUserList[] lists, SQLiteDatabase database) {
		database.beginTransaction();
		try {
			for (int i=0; i < lists.length; i++) {
				SavedUserList list = lists[i];
				
				ContentValues values = new ContentValues();
				// A positive rowId is treated as already stored; only then is _id put in the
				// values and an update by _id tried.
				if (list.getRowId() > 0) {
					values.put("_id", list.getRowId());
				}
				values.put("listid", list.getListId());
				values.put("name", list.getName());
				values.put("screenname", list.getScreenName2());
				values.put("description", list.getDescription());
				values.put("ispublic", list.isPublicFlag() ? 1 : 0);
				values.put("owneruserid", list.getUserId());
				values.put("userid", list.getOwnerUserId());
				
				int updated = 0;
				
				// ローカルIDがある場合だけ更新を試みる。
				if (list.getRowId() > 0) {
					String where = "_id=?";
					updated = database.update(
							TABLE, values, where, new String[] {list.getRowId() + ""});
				}
				// An update that matched no row, or an object that was never stored, falls back to
				// insert. Insert returns -1 on failure, which leaves rowId unchanged.
				if (updated == 0) {
					long newId = database.insert(TABLE, null, values);
					if (newId > 0) {
						// ローカルIDに記録しておく
						list.setRowId(newId);
					}
				}
			}
			database.setTransactionSuccessful();
		} catch (Throwable e) {
			;
		}
		database.endTransaction();
	}
	
	public static void delete(SavedUserList list, SQLiteDatabase database) {
		// Deletes by local row ID only; since autoincrement IDs start at 1, an object with rowId 0
		// matches no row.
		database.delete(TABLE, "_id=" + list.getRowId(), null);
	}
	
	private static final String[] columns = new String[] {
			"_id",
			"listid",
			"name",
			"screenname",
			"description",
			"ispublic",
			"owneruserid",
			"userid",
	};
	
	public static void createTable(SQLiteDatabase database) {
		database.execSQL("create table " + TABLE + " (" +
				"_id integer primary key autoincrement," +
				"listid integer," +		// self listId
				"name text," +		// name
				"screenname text," +	// owner username
				"description text," +	// description
				"ispublic integer," +	// public
				"owneruserid integer," + // owner userId
				"userid integer" +		// data owner userId
				")");
	}
	
	/**
	 * ListDataテーブルから条件に合うリストを検索する。
	 * 
	 * @param context
	 * @param selection
	 * @param selectionArgs
	 * @return null when error
	 */
	public static SavedUserList[] query(
			Context context, String selection, String[] selectionArgs) {
		// Stays null only if getting the database fails, because queryUserLists catches its own
		// errors.
		SavedUserList[] results = null;
		try {
			SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
			results = queryUserLists(database, selection, selectionArgs);
		} catch (Throwable e) {
			;
		}
		return results;
	}
	
	// catch all
	private static SavedUserList[] queryUserLists(
			SQLiteDatabase database, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		List list = new ArrayList();
		try {
			cursor = database.query(TABLE, columns, selection, selectionArgs, null, null, null, null);
			final int count = cursor.getCount();
			// moveToFirst and the fixed count walk the rows in order, and with a count of 0 the
			// loop never reads the cursor.
			cursor.moveToFirst();
			
			for (int i=0; i < count; i++) {
				SavedUserList ul = new SavedUserList();
				ul.setRowId(cursor.getLong(0));
				ul.setListId(cursor.getLong(1));
				ul.setName(cursor.getString(2));
				ul.setScreenName(cursor.getString(3));
				ul.setDescription(cursor.getString(4));
				ul.setPublicFlag(cursor.getInt(5) > 0);
				ul.setUserId(cursor.getLong(6));
				ul.setOwnerUserId(cursor.getLong(7));
				list.add(ul);
				
				cursor.moveToNext();
			}
		} catch (Exception e) {
			;
		}
		try {
			cursor.close();
		} catch (Exception e) {
			;
		}
		return (SavedUserList[])list.toArray(new SavedUserList[0]);
	}

}
