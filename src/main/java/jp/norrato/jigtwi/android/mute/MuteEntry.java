/*
 * Holds one mute rule for an account: a keyword (type 0) or a user (type 1), with an expiry where
 * -1 means no end and 0 means disabled. Static methods load an account's rules through
 * MuteDatabase and cache the array per user id. saveMute and deleteMute write to the database,
 * then drop that account's cache entry so the next getMutes reloads. applyMute and isElementMuted
 * test timeline elements against the active rules and record the verdict and its time limit on the
 * element. isUserMuted and findByScreenName test users. The unmute dialog builders store a
 * disabled user mute and open that user's timeline tab.
 */
package jp.norrato.jigtwi.android.mute;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import jp.norrato.jigtwi.android.DatabaseHelper;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.timeline.ElementType;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.DummyUser;
import jp.norrato.jigtwi.android.util.KeyedCache;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.Callback;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.User;

import android.view.View;

public final class MuteEntry {

    /**
     * Cap on stored entries per account; saveMute prunes toward it and isUnderLimit compares
     * active entries against it.
     */
    public static int MAX_COUNT = 50;
    /**
     * saveMute copies a matching stored entry's rowId into the entry being saved, so the save is
     * tied to that existing row.
     */
    private long rowId;         // rowid in database

    private long userId;        // 対象アカウントのユーザID
    private int type;           // 種別
    private long targetUserId;  // ユーザミュートの場合のユーザID
    private String screenName;  // ユーザミュートの場合のスクリーン名
    private String keyword;     // キーワードミュートのキーワード
    private long expiresAt;     // ミュート終了日時（-1=期日無し 0=無効）

    // キャッシュ
    static Map cache = new KeyedCache();
    /**
     * The cache maps an account user id (Long) to its MuteEntry array; callers reset it when it is
     * null before use.
     */
    private static void resetCache() {
		cache = new KeyedCache();
	}

	// コンストラクタ
    public MuteEntry() {
    }
    
    // キーワードミュートの場合のコンストラクタ
    public MuteEntry(long userId, String keyword, long expiresAt) {
        // Keyword mute: targetUserId stays 0 and screenName stays null.
        this.type = 0;
        this.userId = userId;
        this.keyword = keyword;
        this.expiresAt = expiresAt;
    }

    // ユーザミュートの場合のコンストラクタ
    public MuteEntry(long userId, long targetUserId, String screenName, long expiresAt) {
        // User mute: keyword stays null.
        this.type = 1;
        this.userId = userId;
        this.targetUserId = targetUserId;
        this.screenName = screenName;
        this.expiresAt = expiresAt;
    }
    
    // rowId
    public final void setRowId(long rowId) {
        this.rowId = rowId;
    }
    public final long getRowId() {
        return rowId;
    }
    
    // 対象アカウントのユーザID
    public final void setUserId(long userId) {
        this.userId = userId;
    }
    public final long getUserId() {
        return this.userId;
    }
    
    // 種別：0=キーワードミュート、1=ユーザミュート
    public final void setType(int type) {
        this.type = type;
    }
    public final int getType() {
        return this.type;
    }

    // ユーザミュートの場合：対象ユーザID
    public final void setTargetUserId(long targetUserId) {
        this.targetUserId = targetUserId;
    }
    public final long getTargetUserId() {
        return this.targetUserId;
    }

    // ユーザミュートの場合：対象ユーザ名
    public final void setScreenName(String screenName) {
        this.screenName = screenName;
    }
    public final String getScreenName() {
        return this.screenName;
    }

    // キーワードミュートの場合：対象キーワード
    public final void setKeyword(String keyword) {
        this.keyword = keyword;
    }
    public final String getKeyword() {
        return this.keyword;
    }

    // ミュート終了期日(ミリ秒)
    public final void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }
    public final long getExpiresAt() {
        return this.expiresAt;
    }
    
    //
    // static メソッド
    //

    /**
     * 対象アカウントのミュートエントリ情報を返す(キャッシュあれば使用)
     * @param userId    対象アカウントのユーザID
     */
    public static MuteEntry[] getMutes(Context context, long userId) {

        // The cache is built lazily; a hit returns the very array stored there, so callers share
        // those entry objects with later callers.
        if (cache == null) {
        	resetCache();
        }
        
        MuteEntry[] items = (MuteEntry[]) cache.get(Long.valueOf(userId));
        if (items != null) {
            return items;
        }

        // Sorted by _id descending, so the newest rules come first, and applyMute tries them in
        // that order.
        String filter = "userid=?";
        String[] filterValues = {String.valueOf(userId)};
        items = MuteDatabase.findItems(context, filter, filterValues, "_id desc");

        cache.put(Long.valueOf(userId), items);
        return items;
    }

    /**
     * ミュートエントリ情報の保存
     */
    public static void saveMute(Context context, MuteEntry action) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();

        // 既存の同じ対象のミュート情報があれば上書きする
        String filter = "userid=?";
        String[] filterValues = {"" + action.userId};
        // Sorted by _id ascending, oldest first, which makes the pruning loop below delete the
        // oldest inactive rows first.
        MuteEntry[] matches = MuteDatabase.queryItems(database, filter, filterValues, "_id");
        MuteEntry oldEntry = null;
        for (int i = 0; i < matches.length; i++) {
            MuteEntry entry = matches[i];
            // A stored entry matches when it has the same type and either the same target user id
            // or an identical, case-sensitive keyword; the first match is kept.
            if ((action.type == 1 && entry.type == 1 && entry.targetUserId == action.targetUserId)
                    || (action.type == 0 && entry.type == 0 && entry.keyword.equals(action.keyword))) {
                oldEntry = entry;
                break;
            }
        }

        // Pruning runs only when the account is at or above the cap and the save would add a new
        // row. Example with MAX_COUNT 50: 52 rows, 5 of them inactive, gives removeCount 52 and
        // deletes three to reach 49. With only 2 inactive, both go and the save still proceeds.
        if (matches.length >= MAX_COUNT && oldEntry == null) {
            // 最大数に達した場合は、無効なミュートデータを古い順に削除する(最大-1件まで)
            int removeCount = matches.length;
            for (int i = 0; i < matches.length; i++) {
                MuteEntry entry = matches[i];
                if (!entry.isActive()) {
					MuteDatabase.deleteItem(entry, database);
					removeCount--;
					// Stops at MAX_COUNT - 1 so that, with the entry about to be saved, the total
					// comes to MAX_COUNT.
					if (removeCount == MAX_COUNT - 1) {
						break;
					}
                }
            }
        }

        if (oldEntry != null) {
            action.rowId = oldEntry.rowId;
        }
        MuteEntry[] items = { action };
        MuteDatabase.saveItems(items, database);

        // キャッシュから削除
        if (cache == null) {
        	resetCache();
        }
        // Dropping the cache entry forces the next getMutes to read the saved state back from the
        // database.
        cache.remove(Long.valueOf(action.userId));
    }
    
    /**
     * ミュートエントリの削除
     */
    public static void deleteMute(Context context, MuteEntry action) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // The row is removed through MuteDatabase, and the account's cached array is dropped so it
        // is reloaded on the next read.
        MuteDatabase.deleteItem(action, database);

        // キャッシュから削除
        cache.remove(Long.valueOf(action.userId));
    }

    // ミュート対象の文字列のみ返す(ユーザミュートは先頭に@を付与)
    public final String getDisplayText() {
        // Any type other than 0 is shown as a user mute.
        if (this.type == 0) {
            return this.keyword;
        }
        return "@" + this.screenName;
    }

    // ミュートが有効か
    public final boolean isActive() {
        // -1 never expires, 0 is disabled, and any other value is compared with the current time,
        // so an expiry equal to now already counts as inactive.
        if(expiresAt == -1) {
            return true;
        } else if(expiresAt == 0) {
            return false;
        } else {
            return (this.expiresAt > System.currentTimeMillis());
        }
    }

    /**
     * Removes every MuteSetting row of the account in one statement and drops its cache entry. If
     * the delete throws, the exception is ignored and the cache removal is skipped.
     */
    public static void deleteMutesForUser(SQLiteDatabase database, long userId) {
        try {
            database.delete("MuteSetting",
                    "userid=?",
                    new String[] {String.valueOf(userId)});
            cache.remove(Long.valueOf(userId));
        } catch (Exception e) {
        }
    }
    
    /**
     * Reuses the verdict stored on the element while its limit allows. -1 keeps it for good; 0 or
     * a limit at or before now makes applyMute judge again. Example: a limit of now + 10 minutes
     * returns element.isMuted() until that moment and re-judges after it. An element judged not
     * muted carries -1, so it keeps that verdict here.
     */
    public static boolean isElementMuted(Context context, long userId, TimelineElement element)
    {
    	long limit = element.getMuteTimelimit();
    	// 判定結果が無いか期限切れの場合は再判定する
    	if ((limit != -1L) 
    			&& ((limit == 0) || (limit <= System.currentTimeMillis())))
    	{
    		return applyMute(context, userId, element);
    	}
    	return element.isMuted();
    }
    
    /**
     * タイムラインの元となるデータ（ツイート・ユーザアクション）のミュートを判定し、適用する
     * @param userId        対象アカウントのユーザID
     * @param element       タイムラインの元データ
     * @return              ミュート適用の有無
     */
    public static boolean applyMute(Context context, long userId, TimelineElement element) {

        // Without any rules the element is left unchanged and reported as not muted.
        MuteEntry[] items = MuteEntry.getMutes(context, userId);
        if (items == null || items.length == 0) {
            return false;
        }

        // BLANK elements are never muted and their stored verdict is not touched.
        if (element.getType() == ElementType.BLANK) {
            return false;
        }

        // 自分関係ならミュートなし
        if ((element.getSender() != null && userId == element.getSender().getId())
                || (element.getRtUser() != null && userId == element.getRtUser().getId())) {
            element.setIsMuted(false);
            element.setMuteTimelimit(-1L);
            return false;
        }

        String text = element.getQuoteText();
        if (text == null) {
            // A freed element has neither text nor sender to judge. 0 has it judged again once it
            // is restored, so a mute added meanwhile still applies.
            element.setMuteTimelimit(0L);
            return false;
        }
        // Both sides are lowercased, so keywords match as case-insensitive substrings: "Cat" mutes
        // "concatenate".
        text = text.toLowerCase();

        // Rules come newest first, and the first active match wins; its expiresAt becomes the
        // element's limit, so the element is judged again once that rule ends.
        for (int i = 0; i < items.length; i++) {
            MuteEntry action = items[i];
            if (!action.isActive()) {
                continue;
            }

            if (action.type == 0 && action.keyword != null) {
                if (text.contains(action.keyword.toLowerCase())) {
                    element.setIsMuted(true);
                    element.setMuteTimelimit(action.expiresAt);
                    return true;
                }
            } else if (action.type == 1) {
                if ((element.getSender() != null && action.targetUserId == element.getSender().getId())
                        || (element.getRtUser() != null && action.targetUserId == element.getRtUser().getId())) {
                    element.setIsMuted(true);
                    element.setMuteTimelimit(action.expiresAt);
                    return true;
                }
            }
        }

        // No active rule matched, so the verdict is stored as not muted with limit -1.
        element.setIsMuted(false);
        element.setMuteTimelimit(-1L);
        return false;
    }

    /**
     * ユーザのミュート判定
     * @param context   コンテキスト
     * @param userId    対象アカウントのユーザID
     * @param user      判定対象のユーザ
     * @return          対象がミュートされている場合はtrue
     */
    public static boolean isUserMuted(Context context, long userId, User user) {

        // A missing context or user counts as not muted rather than an error.
        if (context == null || user == null) {
            return false;
        }

        // DummyUser instances are matched by screen name through findByScreenName; other users are
        // matched by id against active user mutes.
        if (user instanceof DummyUser) {
            MuteEntry action = findByScreenName(context, userId, user.getScreenName());
            return action != null && action.isActive();
        } else {
            MuteEntry[] items = MuteEntry.getMutes(context, userId);
            for (int i = 0; i < items.length; i++) {
                MuteEntry action = items[i];
                if (action.isActive() && action.type == 1 && action.targetUserId == user.getId()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first user mute, active or not, whose screen name equals the given one ignoring
     * case. Since getMutes lists newest first, that is the newest such rule. A null context or
     * name gives null.
     */
    public static MuteEntry findByScreenName(Context context, long userId, String screenName) {
        if (context == null || screenName == null) {
            return null;
        }

        MuteEntry[] items = MuteEntry.getMutes(context, userId);
        for (int i = 0; i < items.length; i++) {
            MuteEntry action = items[i];
            if (action.type == 1 && screenName.equalsIgnoreCase(action.screenName)) {
                return action;
            }
        }

        return null;
    }

    /**
     * On YES, stores a user mute with expiresAt 0, which saveMute writes over the stored entry for
     * the same target user id, leaving the rule kept but inactive. It then runs the host steps,
     * notifies the listener and opens the user's timeline tab at index. For a DummyUser with no
     * stored rule, nothing is saved but the tab steps still run.
     */
    private static AppDialog createUnmuteDialog(
            final ActionListener listener,
            final Context context,
            final TabViewHost tabHost,
            final int index,
            final long userId,
            final User user) {
        return DialogFactory.newConfirmDialog(context, context.getString(R.string.dialog_mute_cancel_message),
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // The confirm button is recognised by its tag matching DialogButton.YES as
                        // a string.
                        if (view.getTag().equals(DialogButton.YES.toString())) {
                            if (user instanceof DummyUser) {
                                MuteEntry action = findByScreenName(context, userId, user.getScreenName());
                                if (action != null) {
                                    action = new MuteEntry(userId, action.getTargetUserId(), action.getScreenName(), 0);
                                    MuteEntry.saveMute(context, action);
                                }
                            } else {
                                MuteEntry action = new MuteEntry(userId, user.getId(), user.getScreenName(), 0);
                                MuteEntry.saveMute(context, action);
                            }

                            tabHost.quit();
                            tabHost.removeAccount(userId);
                            if (listener != null) {
                                listener.onActionDone();
                            }

                            // 個人TLへの切替
                            tabHost.addTab(
                            		new TweetTimeline(userId, index, context, 
                            				TimelineType.USER_TL, user));
                        }
                    }
                });
    }

    /**
     * Variant whose completion step closes the given dialog, if any.
     */
    public static AppDialog createUnmuteDialogForDialog(
            final Dialog dialog,
            final Context context,
            final TabViewHost tabHost,
            final int index,
            final long userId,
            final User user) {
        return createUnmuteDialog(new ActionListener() {
            @Override
            public final void onActionDone() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }, context, tabHost, index, userId, user);
    }

    /**
     * Variant whose completion step calls the given Callback's onDone, if any.
     */
    public static AppDialog createUnmuteDialogForCallback(
            final Callback callback,
            final Context context,
            final TabViewHost tabHost,
            final int index,
            final long userId,
            final User user) {
        return createUnmuteDialog(new ActionListener() {
            @Override
            public final void onActionDone() {
                if (callback != null) {
                    callback.onDone();
                }
            }
        }, context, tabHost, index, userId, user);
    }


    /**
     * Counts only active entries, while saveMute's cap counts every stored row. For example, 50
     * stored rows with 3 inactive give 47, which is under the cap; saveMute then prunes the
     * inactive rows to make room.
     */
    public static boolean isUnderLimit(Context context, long userId) {
    	MuteEntry[] items = MuteEntry.getMutes(context, userId);
    	int count = 0;
    	for (int i = 0; i < items.length; i++) {
            MuteEntry action = items[i];
            if (action.isActive()) count++;
        }
    	return (count < MAX_COUNT);
    }
    
    /**
     * Equality uses the owner userId plus this entry's type: keyword rules need equal non-null
     * keywords (case-sensitive), user rules need equal targetUserId. The other entry's type,
     * expiry and rowId are not compared.
     */
    @Override
    public final boolean equals(Object obj) {

        if ((obj != null) && (obj instanceof MuteEntry)) {

            if (this == obj) {
                return true;
            }

            MuteEntry mute = (MuteEntry) obj;

            if (this.userId != mute.userId) {
                return false;
            }

            if (this.type == 0) {
                if (this.keyword != null && mute.keyword != null 
                        && this.keyword.equals(mute.keyword)) {
                    return true;
                }
            } else if (this.type == 1) {
                if (this.targetUserId == mute.targetUserId) {
                    return true;
                }
            }
        }

        return false;
    }

}
