/*
 * Holds one signed-in Twitter account as a twitter4j User, combining profile fields copied from
 * the API with app-side settings and the key of its stored database row. Static loadAccounts reads
 * rows through AccountStore and keeps only those with both access tokens. It gives each kept
 * account a normal client and a client that strips retweets from returned lists. A static
 * currentAccountIndex, persisted in SharedPreferences, selects one account by its position in that
 * loaded list, so deleteAccount and loadCurrentAccountIndex shift or reset it when the list
 * changes. Profile data is refreshed with refresh or copyFrom and written back with saveAccount or
 * updateIfStored.
 */
package jp.norrato.jigtwi.android.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.norrato.jigtwi.android.DatabaseHelper;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.compose.HashtagHistoryDao;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.lists.SavedUserList;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.search.SearchHistoryDb;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.UrlExpander;

import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * アカウント(User)をラップするクラスです
 */
@SuppressWarnings("deprecation")
public final class Account implements User {

    /**
     * Value returned by getId; setUserId and copyFrom always set it equal to userId.
     */
    private long accountId;
    private String accessToken;
    private String accessTokenSecret;
    private long userId;
    private String screenName;
    private String name;
    private String description;
    private String profileImageUrl;
    private String location;
    private String url;
    private int followersCount;
    private int friendsCount;
    private int favouritesCount;
    private int statusesCount;
    private boolean protectedAccount;
    private String profileBackgroundImageUrl;
    private boolean profileBackgroundTiled;
    private String profileBackgroundColor;
    /**
     * Primary key of this account's row in the Account table; 0 means no row yet, so AccountStore
     * inserts instead of updating and then stores the new key here.
     */
    private long databaseId;
    private int nameViewSetting;
    private int timeViewSetting;
    private long lastGetTrendTime;
    private boolean listsFetched;
    /**
     * These flags start false and are persisted as 0 or 1 integer columns.
     */
    private boolean twippleTermsOk = false;
    private boolean twitterConfirmOk = false;
    private boolean twitpicTermsOk = false;
    private long updateProfileListsTime;

    /**
     * Paging cursors kept only in memory; AccountStore has no column for them, so they start empty
     * after every load, and the clear methods reset them to that empty state.
     */
    private String homeCursor = "";
    private String mentionsCursor = "";
    private String dmCursor = "";
    /**
     * Defaults to the HOME tab's ordinal and is persisted in the latesttabposition column.
     */
    private int latestTabPosition = TabType.HOME.ordinal();
    /**
     * Both clients stay null until initTwitter and initTwitterNoRetweets run, which loadAccounts
     * does for each account it returns.
     */
    private Twitter twitter;
    private Twitter twitterNoRetweets;
    /**
     * Chooses which consumer key and secret TwitterHelper supplies, so it has to be set before the
     * clients are built.
     */
    private int apiKeyId;


    public Account() {

    }

    public void setHomeCursor(String cursor) {
        this.homeCursor = cursor;
    }

    public void clearHomeCursor() {
        this.homeCursor = "";
    }

    public void setMentionsCursor(String cursor) {
        this.mentionsCursor = cursor;
    }

    public void clearMentionsCursor() {
        this.mentionsCursor = "";
    }

    public void setDmCursor(String cursor) {
        this.dmCursor = cursor;
    }

    public void clearDmCursor() {
        this.dmCursor = "";
    }

    public String getHomeCursor() {
        return homeCursor;
    }

    public String getMentionsCursor() {
        return mentionsCursor;
    }

    public String getDmCursor() {
        return dmCursor;
    }

    public void setLatestTabPosition(int latestTabPosition) {
        this.latestTabPosition = latestTabPosition;
    }

    public int getLatestTabPosition() {
        return latestTabPosition;
    }

    public void setProfileBackgroundImageUrl(String profileBackgroundImageUrl) {
        this.profileBackgroundImageUrl = profileBackgroundImageUrl;
    }

    public void setProfileBackgroundTiled(boolean profileBackgroundTiled) {
        this.profileBackgroundTiled = profileBackgroundTiled;
    }

    /**
     * Builds the main client from the consumer key pair chosen by apiKeyId and this account's
     * access token pair, with one HTTP retry; call it after the tokens and apiKeyId are set, and
     * again to replace the client after they change.
     */
    public void initTwitter(Context con) {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(TwitterHelper.getConsumerKey(con, apiKeyId));
        cb.setOAuthConsumerSecret(TwitterHelper.getConsumerSecret(con, apiKeyId));
        cb.setOAuthAccessToken(accessToken);
        cb.setOAuthAccessTokenSecret(accessTokenSecret);
        cb.setHttpRetryCount(1);

        Configuration config = cb.build();
        twitter = new TwitterFactory(config).getInstance();
    }

    /**
     * Uses the same credentials and retry count as initTwitter, but with retweet inclusion turned
     * off. twitter4j 4.0.7 has no include_rts setting, so this client takes the retweets out of
     * the status lists it returns.
     */
    public void initTwitterNoRetweets(Context con) {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(TwitterHelper.getConsumerKey(con, apiKeyId));
        cb.setOAuthConsumerSecret(TwitterHelper.getConsumerSecret(con, apiKeyId));
        cb.setOAuthAccessToken(accessToken);
        cb.setOAuthAccessTokenSecret(accessTokenSecret);
        cb.setHttpRetryCount(1);

        Configuration config = cb.build();
        final Twitter client = new TwitterFactory(config).getInstance();
        // Every Twitter interface call on the proxy is forwarded by reflection to the plain client
        // built above, so only the returned value can differ.
        twitterNoRetweets = (Twitter) Proxy.newProxyInstance(Twitter.class.getClassLoader(),
                new Class[] { Twitter.class }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Object result;
                // Rethrowing the cause lets callers catch the TwitterException declared by the
                // Twitter methods instead of the reflection wrapper.
                try {
                    result = method.invoke(client, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // Only ResponseList results are filtered, in place through the iterator; a page of
                // 20 statuses containing 3 retweets comes back with 17, while single Status or
                // User results pass through unchanged.
                if (result instanceof ResponseList) {
                    Iterator i = ((ResponseList) result).iterator();
                    while (i.hasNext()) {
                        Object item = i.next();
                        if (item instanceof Status && ((Status) item).getRetweetedStatus() != null) {
                            i.remove();
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Identifies the account by its Twitter user id, which setUserId and copyFrom copy into
     * accountId.
     */
    @Override
    public long getId() {
        return accountId;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Sets accountId too, so an account loaded from the store reports its user id through getId.
     */
    protected void setUserId(long userId) {
        this.userId = userId;
        this.accountId = userId;
    }

    @Override
    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    @Override
    public String getProfileImageURL() {
        return profileImageUrl;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        this.accessTokenSecret = accessTokenSecret;
    }

    public boolean isProtectedAccount() {
        return protectedAccount;
    }

    public void setProtectedAccount(boolean protectedAccount) {
        this.protectedAccount = protectedAccount;
    }

    public int getNameViewSetting() {
        return nameViewSetting;
    }

    public void setNameViewSetting(int nameViewSetting) {
        this.nameViewSetting = nameViewSetting;

    }

    public int getTimeViewSetting() {
        return timeViewSetting;
    }

    public void setTimeViewSetting(int timeViewSetting) {
        this.timeViewSetting = timeViewSetting;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public long getLastGetTrendTime() {
        return lastGetTrendTime;
    }

    public void setLastGetTrendTime(long lastGetTrendTime) {
        this.lastGetTrendTime = lastGetTrendTime;
    }

    public boolean isListsFetched() {
        return listsFetched;
    }

    public void setListsFetched(boolean listsFetched) {
        this.listsFetched = listsFetched;
    }

    public boolean isTwippleTermsOk() {
        return twippleTermsOk;
    }

    public void setTwippleTermsOk(boolean twippleTermsOk) {
        this.twippleTermsOk = twippleTermsOk;
    }

    public boolean isTwitterConfirmOk() {
        return twitterConfirmOk;
    }

    public void setTwitterConfirmOk(boolean twitterConfirmOk) {
        this.twitterConfirmOk = twitterConfirmOk;
    }

    public boolean isTwitpicTermsOk() {
        return twitpicTermsOk;
    }

    public void setTwitpicTermsOk(boolean twitpicTermsOk) {
        this.twitpicTermsOk = twitpicTermsOk;
    }

    public long getUpdateProfileListsTime() {
        return updateProfileListsTime;
    }

    public void setUpdateProfileListsTime(long updateProfileListsTime) {
        this.updateProfileListsTime = updateProfileListsTime;
    }

    public Twitter getTwitter() {
        return twitter;
    }

    public Twitter getTwitterNoRetweets() {
        return this.twitterNoRetweets;
    }

    /**
     * Reads every stored row, drops any row missing either access token, and builds both clients
     * for each kept account; a null result from AccountStore yields an empty list. The list
     * follows the order the rows come back in, which is what currentAccountIndex positions refer
     * to.
     */
    public static List<Account> loadAccounts(Context con) {

        Account[] acs = AccountStore.loadAccounts(con);
        ArrayList<Account> list = new ArrayList<Account>();

        if (acs != null) {
            for (Account ac : acs) {
                if (ac.accessToken != null && ac.accessTokenSecret != null) {
                    ac.initTwitter(con);
                    ac.initTwitterNoRetweets(con);
                    list.add(ac);
                }
            }
        }
        return list;
    }

    /**
     * Removes one account's cached data, settings and row, then keeps currentAccountIndex on a
     * valid account. Any exception is logged and ends the method, so the steps after the failing
     * one are skipped.
     */
    public static void deleteAccount(Context con, Account account) {
        try {
            final SQLiteDatabase db = DatabaseHelper.getInstance(con).getWritableDatabase();

            long accountId = account.getId();
            //リセット系
            TweetTimeline.clearSinceIds(account, con);
            SavedUserList.deleteByUserId(db, accountId);

            // A failure deleting reply history is swallowed so the mute, cache and row removal
            // below still run.
            try {
                db.delete("ReplyHistory", "userId=?",
                        new String[]{String.valueOf(accountId)});
            } catch (Exception e) {

            }


            MuteEntry.deleteMutesForUser(db, accountId);
            TimelineElement.removeAllCache(db, accountId);

            // Counted before the row is deleted, so a count of 1 means this is the last stored
            // account and the shared icon cache and search and hashtag histories are cleared as
            // well.
            int count = Account.countAccounts(con, null);
            if (count == 1) {
                //アイコンキャッシュや検索履歴の削除もするよ
                ImageCache.deleteAllIconDBCache(con);
                SearchHistoryDb.clearAll(db);
                HashtagHistoryDao.clearAll(db);
            }
            AppPreferences.resetAccountSettings(con, accountId, false);

            // The position is found before the row is removed, while the list still contains the
            // account; if the account is absent, position 0 is used.
            List<Account> accounts = loadAccounts(con);
            int accountPosition = 0;
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).getId() == account.getId()) {
                    accountPosition = i;
                    break;
                }
            }


            AccountStore.deleteAccount(account, db);

            // With accounts A, B, C and current index 2: deleting A (position 0) moves the index
            // to 1, still C; deleting C (position 2, the last) moves it to 1, now B. Deleting B
            // from index 1 leaves 1, which then points at C. An index of 0 is never changed here.
            if (currentAccountIndex > 0) {
                if (accountPosition < currentAccountIndex) {
                    currentAccountIndex--;
                } else if (accountPosition == currentAccountIndex) {
                    if (accountPosition == accounts.size() - 1) {
                        //現在選択中の場所にきていて、リストの末尾アカウントの削除の場合は、index1つ減らす
                        currentAccountIndex--;
                    }
                }
            }
            // The index is persisted even when it did not change.
            saveCurrentAccountIndex(con);

        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Writes this account through AccountStore, updating its row when databaseId is set and
     * otherwise inserting one and recording the new key.
     */
    public void saveAccount(Context con) {
        AccountStore.saveAccounts(new Account[]{this}, con);
    }

    /**
     * Writes only when a row with this databaseId already exists, so an account that was never
     * saved or was deleted is not re-created.
     */
    public void updateIfStored(Context con) {
        final int count = countAccounts(con, "_id = " + databaseId);
        final boolean stored = (count > 0);
        if (stored) {
            AccountStore.saveAccounts(new Account[]{this}, con);
        }
    }

    /**
     * Checks by Twitter user id rather than databaseId, so it detects the same user before this
     * object has a row key.
     */
    public boolean isStored(Context con) {
        final int count = countAccounts(con, "userid = " + userId);
        final boolean stored = (count > 0);
        return stored;
    }

    /**
     * Returns how many Account rows match whereClause, where null matches every row; any exception
     * yields 0, the same as an empty match.
     */
    public static int countAccounts(Context con, String whereClause) {

        int accounts = 0;
        Cursor c = null;
        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance(con);
            SQLiteDatabase db = dbh.getReadableDatabase();

            c = db.query("Account", new String[]{"userid"}, whereClause, null, null, null, null,
                    null);
            accounts = c.getCount();
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return accounts;
    }

    /**
     * The deprecated User members below are not stored by this class and return fixed values of 0,
     * false or null; compareTo treats every pair of users as equal.
     */
    @Override
    @Deprecated
    public int compareTo(User another) {
        return 0;
    }

    @Override
    @Deprecated
    public int getAccessLevel() {
        return 0;
    }

    @Override
    @Deprecated
    public String getBiggerProfileImageURL() {
        return null;
    }

    @Override
    @Deprecated
    public String getBiggerProfileImageURLHttps() {
        return null;
    }

    @Override
    @Deprecated
    public Date getCreatedAt() {
        return null;
    }

    @Override
    @Deprecated
    public URLEntity[] getDescriptionURLEntities() {
        return null;
    }

    @Override
    @Deprecated
    public String getLang() {
        return null;
    }

    @Override
    @Deprecated
    public int getListedCount() {
        return 0;
    }

    @Override
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    @Deprecated
    public String getMiniProfileImageURL() {
        return null;
    }

    @Override
    @Deprecated
    public String getMiniProfileImageURLHttps() {
        return null;
    }

    @Override
    @Deprecated
    public String getOriginalProfileImageURL() {
        return null;
    }

    @Override
    @Deprecated
    public String getOriginalProfileImageURLHttps() {
        return null;
    }

    @Override
    public String getProfileBackgroundImageURL() {
        return profileBackgroundImageUrl;
    }

    @Override
    @Deprecated
    public String getProfileBackgroundImageUrlHttps() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileBannerIPadRetinaURL() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileBannerIPadURL() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileBannerMobileRetinaURL() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileBannerMobileURL() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileBannerRetinaURL() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileBannerURL() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileImageURLHttps() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileLinkColor() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileSidebarBorderColor() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileSidebarFillColor() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileTextColor() {
        return null;
    }

    @Override
    @Deprecated
    public RateLimitStatus getRateLimitStatus() {
        return null;
    }

    @Override
    @Deprecated
    public Status getStatus() {
        return null;
    }

    @Override
    public int getStatusesCount() {
        return statusesCount;
    }

    public void setStatusesCount(int statusesCount) {
        this.statusesCount = statusesCount;
    }

    @Override
    @Deprecated
    public String getTimeZone() {
        return null;
    }

    @Override
    public String getURL() {
        return url;
    }

    /**
     * Same value as getURL; AccountStore reads the urlstr column through this getter.
     */
    public String getUrlString() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    @Deprecated
    public URLEntity getURLEntity() {
        return null;
    }

    @Override
    @Deprecated
    public int getUtcOffset() {
        return 0;
    }

    @Override
    @Deprecated
    public boolean isContributorsEnabled() {
        return false;
    }

    @Override
    @Deprecated
    public boolean isFollowRequestSent() {
        return false;
    }

    @Override
    @Deprecated
    public boolean isGeoEnabled() {
        return false;
    }

    @Override
    public boolean isProfileBackgroundTiled() {
        return profileBackgroundTiled;
    }

    /**
     * Same value as isProfileBackgroundTiled; AccountStore uses this one when saving.
     */
    public boolean isBackgroundTiled() {
        return profileBackgroundTiled;
    }

    @Override
    @Deprecated
    public boolean isProfileUseBackgroundImage() {
        return false;
    }

    @Override
    public boolean isProtected() {
        return protectedAccount;
    }

    @Override
    @Deprecated
    public boolean isShowAllInlineMedia() {
        return false;
    }

    @Override
    @Deprecated
    public boolean isTranslator() {
        return false;
    }

    @Override
    @Deprecated
    public boolean isVerified() {
        return false;
    }

    @Override
    @Deprecated
    public String getEmail() {
        return null;
    }

    @Override
    @Deprecated
    public String get400x400ProfileImageURL() {
        return null;
    }

    @Override
    @Deprecated
    public String get400x400ProfileImageURLHttps() {
        return null;
    }

    @Override
    @Deprecated
    public boolean isDefaultProfileImage() {
        return false;
    }

    @Override
    @Deprecated
    public boolean isDefaultProfile() {
        return false;
    }

    @Override
    @Deprecated
    public String getProfileBanner300x100URL() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileBanner600x200URL() {
        return null;
    }

    @Override
    @Deprecated
    public String getProfileBanner1500x500URL() {
        return null;
    }

    @Override
    @Deprecated
    public String[] getWithheldInCountries() {
        return null;
    }

    /**
     * Fetches the signed-in user through the main client and copies its profile into this object;
     * needs initTwitter first, and nothing is persisted until saveAccount or updateIfStored is
     * called.
     */
    public void refresh() throws TwitterException {


        User u = twitter.verifyCredentials();

        copyFrom(u);


    }

    /**
     * Overwrites the profile fields from a User and sets both accountId and userId to its id;
     * tokens, app settings and databaseId are left as they are.
     */
    public void copyFrom(User user) {

        //ユーザ情報更新
        accountId = user.getId();
        userId = accountId;
        this.screenName = user.getScreenName();
        //descriptionに含まれるURLを展開してセット
        URLEntity[] urlEntities = user.getDescriptionURLEntities();
        description = user.getDescription();
        // Short links in the description are replaced with their expanded form using the
        // description's URL entities.
        description = UrlExpander.expandUrls(description, urlEntities);

        profileImageUrl = user.getProfileImageURL().toString();

        this.name = user.getName();
        url = user.getURL();

        // A missing URL becomes an empty string, and then a non-empty expanded URL from the URL
        // entity replaces the short one.
        if (url == null) {
            url = "";
        }

        URLEntity urlEntity = user.getURLEntity();

        if (urlEntity != null) {
            if (urlEntity.getExpandedURL() != null) {
                if (urlEntity.getExpandedURL().length() > 0) {
                    url = urlEntity.getExpandedURL();
                }
            }
        }

        location = user.getLocation();

        this.statusesCount = user.getStatusesCount();
        this.friendsCount = user.getFriendsCount();
        this.followersCount = user.getFollowersCount();
        this.favouritesCount = user.getFavouritesCount();
        this.protectedAccount = user.isProtected();

        // A null background image URL or color is stored as an empty string.
        if (user.getProfileBackgroundImageURL() != null) {
            this.profileBackgroundImageUrl = user.getProfileBackgroundImageURL();
        } else {
            this.profileBackgroundImageUrl = "";
        }
        this.profileBackgroundTiled = user.isProfileBackgroundTiled();
        if (user.getProfileBackgroundColor() != null) {
            this.profileBackgroundColor = user.getProfileBackgroundColor();
        } else {
            this.profileBackgroundColor = "";
        }
    }


    /**
     * Each account gets its own preferences file named by the decimal id, so id 12345 uses the
     * file "12345".
     */
    public android.content.SharedPreferences getPreferences(Context con) {
        return con.getSharedPreferences(this.getId() + "", Context.MODE_PRIVATE);
    }


    @Override
    public int getFavouritesCount() {
        return this.favouritesCount;
    }

    public void setFavouritesCount(int favouritesCount) {
        this.favouritesCount = favouritesCount;
    }

    @Override
    public int getFollowersCount() {
        return this.followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    @Override
    public int getFriendsCount() {
        return this.friendsCount;
    }

    public void setFriendsCount(int friendsCount) {
        this.friendsCount = friendsCount;
    }


    @Override
    public String getProfileBackgroundColor() {
        return this.profileBackgroundColor;
    }

    public void setProfileBackgroundColor(String pbColor) {
        this.profileBackgroundColor = pbColor;
    }

    /**
     * Shared by all instances: a position in the list from loadAccounts, not an account id.
     */
    private static int currentAccountIndex;

    public static int getCurrentAccountIndex() {
        return currentAccountIndex;
    }

    public static void setCurrentAccountIndex(int currentAccountIndex) {
        Account.currentAccountIndex = currentAccountIndex;
    }

    /**
     * commit writes synchronously, so the saved index is on disk when this returns.
     */
    public static void saveCurrentAccountIndex(Context con) {
        SharedPreferences pref = con.getSharedPreferences("current_account_index_pref", con.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("current_account_index_key", currentAccountIndex);
        editor.commit();
    }

    /**
     * Restores the saved index, defaulting to 0; an index past the end is reset to 0 and saved,
     * for example index 3 with three accounts, since 3 + 1 > 3.
     */
    public static void loadCurrentAccountIndex(Context con) {
        SharedPreferences pref = con.getSharedPreferences("current_account_index_pref", con.MODE_PRIVATE);
        currentAccountIndex = pref.getInt("current_account_index_key", 0);
        if (currentAccountIndex + 1 > loadAccounts(con).size()) {
            //保存された位置がアカウント数を超えていたら先頭に戻す
            currentAccountIndex = 0;
            saveCurrentAccountIndex(con);
        }

    }

    /**
     * Loads the accounts again on each call and returns the id at the current index; an index
     * outside the list, including any index when there are no accounts, throws
     * IndexOutOfBoundsException.
     */
    public static long getCurrentAccountId(Context context) {
        final List<Account> accounts = loadAccounts(context);

        final Account account = accounts.get(currentAccountIndex);
        final long currentAccountId = account.getId();
        return currentAccountId;
    }

    /**
     * Takes effect only when initTwitter or initTwitterNoRetweets is next called.
     */
    public void setApiKeyId(int apiKeyId) {
        this.apiKeyId = apiKeyId;
    }

    public int getApiKeyId() {
        return apiKeyId;
    }
}
