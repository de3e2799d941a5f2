/*
 * Local copy of a list that implements UserList, so it can be used where the API's list objects
 * are expected. It is built either from a server UserList plus the saving account's ID, or as an
 * empty bean that UserListDao fills from the ListData table. The static helpers query, replace and
 * delete those rows. Only the stored fields carry data; the other UserList methods return null,
 * zero or false, and getUser returns null.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.norrato.jigtwi.android.DatabaseHelper;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.RateLimitStatus;
import twitter4j.User;
import twitter4j.UserList;

/**
 * {@link twitter4j.UserList}を実装したリストが保存されたリストのデータ。
 */
public final class SavedUserList implements UserList {

	/** ローカルDataベースのID。自動採番されたID。 */
	private long rowId;
	
	/**
	 * Server-side list ID, which getId also returns, so API calls such as destroyUserList use this
	 * value.
	 */
	private long listId;
	
	/** リストが所属するユーザのscreen_name。 */
	private String screenName;
	
	/** このリストの所有者のユーザID。 */
	private long userId;
	
	/** sceen_nameを除いたリストの名前。 */
	private String name;
	
	/** このリストデータを保存したアカウントのユーザID。 */
	private long ownerUserId;
	
	/** リストの説明。 */
	private String description;
	
	/**
	 * リストの公開設定。
	 * 
	 * @see #isPublic()
	 */
	private boolean publicFlag;
	
	/** 必須。Beanインスタンス生成用。 */
	public SavedUserList() {
	}
	
	/**
	 * {@link UserList}をもとにSavedUserListを生成する。
	 * 
	 * @param list
	 */
	public SavedUserList(UserList list, long authUserId) {
		// The owner's screen name and ID come from list.getUser(), so the server list passed in
		// must carry its user.
		listId = list.getId();
		screenName = list.getUser().getScreenName();
		userId = list.getUser().getId();
		name = list.getName();
		ownerUserId = authUserId;
		description = list.getDescription();
		publicFlag = list.isPublic();
	}
	
	/**
	 * データベースからデータを検索します。
	 * 
	 * @param context
	 * @param userId 検索するUserListが登録されたユーザ
	 * @return リストを含むられたList&lt;SavedUserList&gt;、または空のList。
	 */
	public static List findByUserId(Context context, long userId) {
		// The "userId" selection matches the userid column, which UserListDao fills from
		// ownerUserId, so this finds the lists saved by the account. A failed query yields an
		// empty list.
		SavedUserList[] results = UserListDao.query(context, "userId=?", new String[] {
				String.valueOf(userId)
		});
		List list = new ArrayList();
		if (results != null) {
			list.addAll(Arrays.asList(results));
		}
		return list;
	}
	
	public static List findOwnedByUserId(Context context, long userId) {
		// Both arguments hold the same ID, so this matches rows saved by the account whose owner
		// column also holds that account, that is, the account's own lists.
		SavedUserList[] results = UserListDao.query(context, "userId=? and owneruserid=?", new String[] {
				String.valueOf(userId), String.valueOf(userId)
		});
		List list = new ArrayList();
		list.addAll(Arrays.asList(results));
		return list;
	}
	
	/**
	 * Any SQLiteException is logged and swallowed, so callers get no sign that the save failed.
	 */
	public static void saveAll(Context context, long userId, List list) {
		SQLiteDatabase db = null;
		try {
			db = DatabaseHelper.getInstance(context).getWritableDatabase();
			// Deleting first means the table ends up holding only the given lists for this
			// account.
			try {
				// 事前に削除。
				deleteByUserId(db, userId);
				
				// Objects with rowId 0 are inserted, and upsertAll sets their new row IDs on them.
				SavedUserList[] saves = (SavedUserList[])list.toArray(new SavedUserList[0]);
				UserListDao.upsertAll(saves, db);
				
			} catch (SQLiteException e) {
				DebugLog.logException(e);
			}
		} catch (SQLiteException e) {
			DebugLog.logException(e);
		}
	}
	
	/**
	 * Any error from the delete is ignored.
	 */
	public static void deleteByUserId(SQLiteDatabase database, long userId) {
		try {
			database.delete("ListData", "userId=?", new String[] {String.valueOf(userId)});
		} catch (Exception e) {
			;
		}
	}
	
	public final long getListId() {
		return listId;
	}
	
	public final void setListId(long listId) {
		this.listId = listId;
	}
	
	/**
	 * Stored screen name of the list's owner. UserListDao writes it through this getter and reads
	 * it back through setScreenName.
	 */
	public final String getScreenName2() {
		return screenName;
	}
	
	public final void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	
	public final long getOwnerUserId() {
		return ownerUserId;
	}
	
	public final void setOwnerUserId(long ownerUserId) {
		this.ownerUserId = ownerUserId;
	}
	
	/**
	 * @deprecated
	 */
	public final int getAccessLevel() {
		return 0;
	}
	
	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final long getUserId() {
		return userId;
	}

	public final void setUserId(long userId) {
		this.userId = userId;
	}
	
	/** @deprecated */
	public final User getUser() {
		// Because this returns null, code holding a SavedUserList must reach the owner through
		// getUserId and getScreenName2 instead.
		return null;
	}

	public final long getId() {
		return listId;
	}

	/**
	 * 「@screenName/name」の形式でフルネームを返す。
	 */
	public final String getFullName() {
		// With screenName "abc" and name "dev", this gives "@abc/dev".
		return '@' + screenName + '/' + name;
	}

	public final String getDescription() {
		return description;
	}

	public final boolean isPublic() {
		return publicFlag;
	}
	
	/**
	 * Returns the same value as isPublic; this is the getter UserListDao uses when writing.
	 */
	public final boolean isPublicFlag() {
		return publicFlag;
	}

	/**
	 * @deprecated
	 */
	public final int getMemberCount() {
		return 0;
	}
	
	/**
	 * @deprecated
	 */
	public final RateLimitStatus getRateLimitStatus() {
		return null;
	}

	/**
	 * 未対応。
	 * 
	 * @return null
	 */
	public final Date getCreatedAt() {
		return null;
	}

	/**
	 * @deprecated
	 */
	public final String getSlug() {
		return null;
	}

	/**
	 * @deprecated
	 */
	public final int getSubscriberCount() {
		return 0;
	}

	/**
	 * @deprecated
	 */
	public final boolean isFollowing() {
		return false;
	}

	/**
	 * 未対応。常に0。
	 * @deprecated
	 */
	public final int compareTo(UserList o) {
		return 0;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final void setPublicFlag(boolean publicFlag) {
		this.publicFlag = publicFlag;
	}

	/**
	 * rowId stays 0 until the row is inserted or read back, and UserListDao treats 0 as not yet
	 * stored.
	 */
	public final long getRowId() {
		return rowId;
	}

	public final void setRowId(long rowId) {
		this.rowId = rowId;
	}

	/**
	 * @deprecated
	 */
	public final URI getURI() {
		return null;
	}
}
