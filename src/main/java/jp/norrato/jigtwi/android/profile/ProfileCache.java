/*
 * Keeps two small in-memory caches in static maps that every caller shares. Users are keyed by
 * screen name and relationships by "sourceId_targetId", and each cache is paired with a map of
 * insertion times in milliseconds. Each put method writes the object and its time together. Once a
 * cache passes 20 entries, the put method removes the entry with the earliest time from both maps,
 * so each pair of maps stays in step. Entries never expire by age, and clearAll empties all four
 * maps at once.
 */
package jp.norrato.jigtwi.android.profile;

import java.util.HashMap;
import java.util.Map;

import twitter4j.User;

/**
 * ユーザ情報のキャッシュ。
 */
public final class ProfileCache {

    //------------------------------------------------------------------------------
    // フィールド
    //------------------------------------------------------------------------------

    /**
     * ユーザ情報のキャッシュ。
     * <pre>
     * key: スクリーン名
     * value: ユーザオブジェクト (Userインタフェースを実装したもの)
     * </pre>
     */
    @SuppressWarnings("unchecked")
    private static Map userCache = new HashMap();

    /**
     * ユーザ情報キャッシュの格納時刻。
     * <pre>
     * key: スクリーン名
     * value: キャッシュ保存時刻（ミリ秒）
     * </pre>
     */
    @SuppressWarnings("unchecked")
    private static Map userCacheTimes = new HashMap();

    /**
     * ユーザ同士の関係のキャッシュ。
     * <pre>
     * key: 送信元＿送信先
     * value: ユーザ関係オブジェクト (ProfileRelationship)
     * </pre>
     */
    @SuppressWarnings("unchecked")
    private static Map relationCache = new HashMap();

    /**
     * ユーザ同士の関係のキャッシュの格納時刻。
     * <pre>
     * key: 送信元＿送信先
     * value: キャッシュ保存時刻（ミリ秒）
     * </pre>
     */
    @SuppressWarnings("unchecked")
    private static Map relationCacheTimes = new HashMap();

    //------------------------------------------------------------------------------
    // 公開メソッド
    //------------------------------------------------------------------------------

    /**
     * 全てのキャッシュを消去する。
     */
    public static void clearAll() {
        userCache.clear();
        userCacheTimes.clear();
        relationCache.clear();
        relationCacheTimes.clear();
    }

    /**
     * ユーザ情報をキャッシュする。
     * @param user  ユーザ
     */
    @SuppressWarnings("unchecked")
    public static void cacheUser(User user) {
        String key = user.getScreenName();
        userCache.put(key, user);
        // Caching a screen name that is already present replaces both the user and its time, so
        // the size does not grow and that entry becomes the newest.
        userCacheTimes.put(key, System.currentTimeMillis());

        // 自動消去はしない。
        // 容量が多すぎる場合は、古いものから削除する。
        if (userCache.size() > 20) {
            // もっとも古いものを調べる。
            long oldTime = System.currentTimeMillis();
            // The scan starts from the current time and accepts only strictly older times, so an
            // entry stored in this same millisecond is never chosen. If every stored time equals
            // now, nothing is removed and the size stays above 20 until a later call. Example:
            // with 21 entries, the one with the smallest time is dropped, leaving 20.
            Object oldKey = null;
            for (Object k : userCacheTimes.keySet()) {
                Long t = (Long)userCacheTimes.get(k);
                if (oldTime > t) {
                    oldTime = t;
                    oldKey = k;
                }
            }
            if (oldKey != null) {
                userCache.remove(oldKey);
                userCacheTimes.remove(oldKey);
            }
        }
    }

    /**
     * キャッシュにある時のみ、ユーザ情報を取得する。
     * @param screenName スクリーン名
     * @return ユーザ情報。キャッシュに存在しない場合はnull
     */
    public static User getCachedUser(String screenName) {
        return (User)userCache.get(screenName);
    }

    /**
     * ユーザ同士の関係をキャッシュする。
     * @param relationship ユーザ同士の関係
     */
    @SuppressWarnings("unchecked")
    public static void cacheRelationship(ProfileRelationship relationship) {
        // For source 12 and target 34 the key is "12_34". getCachedRelationship builds the same
        // string from its two ids, so swapping the ids finds a different entry.
        String key = relationship.getSourceUserId() + "_" + relationship.getTargetUserId();
        relationCache.put(key, relationship);
        relationCacheTimes.put(key, System.currentTimeMillis());

        // 自動消去はしない。
        // 容量が多すぎる場合は、古いものから削除する。
        if (relationCache.size() > 20) {
            // もっとも古いものを調べる。
            long oldTime = System.currentTimeMillis();
            Object oldKey = null;
            for (Object k : relationCacheTimes.keySet()) {
                Long t = (Long)relationCacheTimes.get(k);
                if (oldTime > t) {
                    oldTime = t;
                    oldKey = k;
                }
            }
            if (oldKey != null) {
                relationCache.remove(oldKey);
                relationCacheTimes.remove(oldKey);
            }
        }
    }

    /**
     * ユーザ同士の関係を取得する。
     * @param srcId  送信元ユーザＩＤ
     * @param dstId  送信先ユーザＩＤ
     * @return ユーザ同士の関係。キャッシュに存在しない場合はnull
     */
    public static ProfileRelationship getCachedRelationship(long srcId, long dstId) {
        String key = srcId + "_" + dstId;
        ProfileRelationship ret = (ProfileRelationship)relationCache.get(key);
        return ret;
    }

}
