/*
 * Persists Account objects in the SQLite Account table through DatabaseHelper. saveAccounts,
 * inside a transaction, updates an account's row by its databaseId or inserts a new one.
 * loadAccounts reads every row back by column position, and deleteAccount removes one row by key.
 * The positions in columnNames must match the indexes read in queryAccounts, and createTable must
 * define every name listed. Errors are swallowed, so a failed save leaves the table unchanged and
 * a failed read returns null or a partial array.
 */
package jp.norrato.jigtwi.android.twitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.norrato.jigtwi.android.DatabaseHelper;

public final class AccountStore {

    /**
     * Column order is the index order read by queryAccounts, 0 for _id up to 27 for apikeyid; a
     * new column must be added here, in queryAccounts at its index, in saveAccounts and in
     * createTable.
     */
    final private static String[] columnNames = {"_id",
        "accesstoken",
        "accesstokensecret",
        "userid",
        "screenname",
        "name",
        "profileimageurlstr",
        "description",
        "isprotected",
        "statusescount",
        "location",
        "urlstr",
        "friendscount",
        "followerscount",
        "favouritescount",
        "nameviewsetting",
        "timeviewsetting",
        "lastgettrendtime",
        "islistgot",
        "istwippletermsok",
        "istwitterconfirmok",
        "istwitpictermsok",
        "updateprofileliststime",
        "latesttabposition",
        "profilebackgroundimageurl",
        "isprofilebackgroundtiled",
        "profilebackgroundcolor",
        "apikeyid"
    };

    // 先頭のアカウントのみを保存する
    public static void saveAccounts(Account[] accounts, Context con) {
        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance(con);
            SQLiteDatabase db = dbh.getWritableDatabase();
            db.beginTransaction();
            try {
                // The bound i <= 0 makes the body run once, for accounts[0]; later array elements
                // are ignored, and an empty array throws inside the try, where it is swallowed.
                for (int i = 0; i <= 0; i++) {

                    Account account = accounts[0];
                    ContentValues values = new ContentValues();

                    // _id is set only for a known row, so a new account gets its key from
                    // autoincrement.
                    if(account.getDatabaseId() > 0){
                        values.put("_id", account.getDatabaseId());
                    }
                    values.put("accesstoken", account.getAccessToken());
                    values.put("accesstokensecret",
                            account.getAccessTokenSecret());
                    values.put("userid", account.getUserId());
                    values.put("screenname", account.getScreenName());
                    values.put("name", account.getName());
                    values.put("profileimageurlstr",
                            account.getProfileImageUrl());

                    values.put("description", account.getDescription());
                    values.put("isprotected",
                            account.isProtectedAccount() ? 1 : 0);

                    values.put("statusescount", account.getStatusesCount());
                    values.put("location", account.getLocation());
                    values.put("urlstr", account.getUrlString());
                    values.put("friendscount", account.getFriendsCount());
                    values.put("followerscount", account.getFollowersCount());
                    values.put("favouritescount", account.getFavouritesCount());
                    values.put("nameviewsetting", account.getNameViewSetting());
                    values.put("timeviewsetting", account.getTimeViewSetting());
                    values.put("lastgettrendtime", account.getLastGetTrendTime());
                    values.put("islistgot", account.isListsFetched() ? 1 : 0);

                    values.put("istwippletermsok", account.isTwippleTermsOk() ? 1 : 0);
                    values.put("istwitterconfirmok", account.isTwitterConfirmOk() ? 1 : 0);
                    values.put("istwitpictermsok", account.isTwitpicTermsOk() ? 1 : 0);
                    values.put("updateprofileliststime", account.getUpdateProfileListsTime());
                    values.put("latesttabposition", account.getLatestTabPosition());
                    values.put("profilebackgroundimageurl", account.getProfileBackgroundImageURL());

                    values.put("isprofilebackgroundtiled", account.isBackgroundTiled() ? 1 : 0);
                    values.put("profilebackgroundcolor", account.getProfileBackgroundColor());
                    values.put("apikeyid", account.getApiKeyId());

                    long updated = 0;
                    // If the update matches no row, for example databaseId 5 whose row was
                    // deleted, updated stays 0 and the insert below re-creates the row with _id 5
                    // because the values still carry it.
                    if(account.getDatabaseId() > 0){
                        //　Account update
                        updated = db.update("Account", values, "_id=?", new String[]{""+account.getDatabaseId()});
                    }

                    if(updated==0) {
                        //　Account insert
                        long addedId = db.insert("Account", null,
                                values);
                        // insert returns -1 on failure, in which case databaseId keeps its old
                        // value.
                        if(addedId > 0) {
                            account.setDatabaseId(addedId);
                        }
                    }
                }

                // Reached only when nothing threw; otherwise endTransaction rolls the write back
                // and the error is dropped without telling the caller.
                db.setTransactionSuccessful();
            } catch (Throwable t) {

            } finally {
                db.endTransaction();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Returns null only when the database cannot be opened; otherwise an array, possibly empty,
     * from queryAccounts.
     */
    public static Account[] loadAccounts(Context con) {

        Account[] acs = null;
        try {
            final DatabaseHelper dbHelper = DatabaseHelper.getInstance(con);
            final SQLiteDatabase db = dbHelper.getReadableDatabase();

            acs = queryAccounts(db);
        } catch (Throwable t) {
        }
        return acs;
    }

    /**
     * No ORDER BY is given, so rows come back in SQLite's default order, which becomes the account
     * positions that the current-account index refers to. An exception while reading keeps the
     * accounts built so far.
     */
    private static Account[] queryAccounts(SQLiteDatabase db) {

        ArrayList<Account> accountList = new ArrayList<Account>();
        Cursor cursor = null;
        try {
            cursor = db.query("Account", columnNames, null, null, null, null,
                    null, null);


            int count = cursor.getCount();

            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                Account account = new Account();
                account.setDatabaseId(cursor.getLong(0));
                account.setAccessToken(cursor.getString(1));
                account.setAccessTokenSecret(cursor.getString(2));
                // setUserId also sets the value returned by getId.
                account.setUserId(cursor.getLong(3));
                account.setScreenName(cursor.getString(4));
                account.setName(cursor.getString(5));
                account.setProfileImageUrl(cursor.getString(6));
                account.setDescription(cursor.getString(7));
                // Flags are stored as integers and any positive value reads as true.
                account.setProtectedAccount((cursor.getInt(8) > 0));
                account.setStatusesCount(cursor.getInt(9));
                account.setLocation(cursor.getString(10));
                account.setUrl(cursor.getString(11));
                account.setFriendsCount(cursor.getInt(12));
                account.setFollowersCount(cursor.getInt(13));
                account.setFavouritesCount(cursor.getInt(14));
                account.setNameViewSetting(cursor.getInt(15));
                account.setTimeViewSetting(cursor.getInt(16));
                account.setLastGetTrendTime(cursor.getLong(17));
                account.setListsFetched(cursor.getInt(18) > 0);
                account.setTwippleTermsOk(cursor.getInt(19) > 0);
                account.setTwitterConfirmOk(cursor.getInt(20) > 0);
                account.setTwitpicTermsOk(cursor.getInt(21) > 0);
                account.setUpdateProfileListsTime(cursor.getLong(22));
                account.setLatestTabPosition(cursor.getInt(23));
                account.setProfileBackgroundImageUrl(cursor.getString(24));
                account.setProfileBackgroundTiled(cursor.getInt(25) > 0);
                account.setProfileBackgroundColor(cursor.getString(26));
                account.setApiKeyId(cursor.getInt(27));

                accountList.add(account);
                cursor.moveToNext();
            }


        } catch (Exception ex) {

        }
        // Closed outside the main try so it also runs after a read error; a null cursor from a
        // failed query is caught here.
        try {
            cursor.close();
        } catch (Exception d) {
        }
        return (Account[]) accountList.toArray(new Account[0]);
    }

    /**
     * Deletes by primary key only; an account whose databaseId is 0 matches no row, since
     * autoincrement keys start at 1.
     */
    public static void deleteAccount(Account account, SQLiteDatabase db) {
        db.delete("Account", "_id=" + account.getDatabaseId(), null);
    }

    /**
     * Creates the table with _id as an autoincrement primary key, integer columns for flags,
     * counts and times, and text for strings. queryAccounts selects by name, so the order here
     * need not follow columnNames.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("create table Account ("
                + "_id integer primary key autoincrement,"
                + "accesstoken" + " text,"
                + "accesstokensecret" + " text,"
                + "userid" + " integer,"
                + "screenname" + " text,"
                + "name" + " text,"
                + "profileimageurlstr"
                + " text,"
                + "description"
                + " text,"
                + "isprotected"
                + " integer,"
                + "statusescount"
                + " integer,"
                + "location text,"
                + "urlstr"
                + " text,"
                + "friendscount"
                + " integer,"
                + "followerscount"
                + " integer,"
                + "favouritescount"
                + " integer,"
                + "nameviewsetting"
                + " integer,"
                + "timeviewsetting"
                + " integer,"
                + "lastgettrendtime"
                + " integer,"
                + "islistgot"
                + " integer,"
                + "istwippletermsok integer,"
                + "istwitterconfirmok integer,"
                + "istwitpictermsok"
                + " integer,"
                + "updateprofileliststime integer,"
                + "latesttabposition integer,"
                + "profilebackgroundimageurl text,"
                + "isprofilebackgroundtiled integer,"
                + "profilebackgroundcolor text,"
                + "apikeyid integer)");
    }
}
