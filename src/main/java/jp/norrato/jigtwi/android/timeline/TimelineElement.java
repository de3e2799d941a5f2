/*
 * Models one timeline row, which is a tweet, a direct message or a blank gap placeholder, built
 * from twitter4j Status or DirectMessage objects, and formats its header, footer and time texts
 * for display. The constructors first copy account and tab metadata from a TweetTimeline and then
 * fill the fields through initByStatus or initByDM. Those methods merge URL entities, expand short
 * links and pick a thumbnail link. To save memory, freeMemoryToDB serializes elements into the
 * TimelineElement SQLite table through TimelineStore and then nulls their heavy fields. The
 * restore methods reload that blob, and display methods call restore first when mIsFreed is set.
 * Static helpers save and load the first 100 home-tab items per account and prune the other cached
 * rows, keeping MemoryManager's count in step.
 */
package jp.norrato.jigtwi.android.timeline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import jp.norrato.jigtwi.android.DatabaseHelper;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.pref.NameDisplayMode;
import jp.norrato.jigtwi.android.pref.TweetTimeFormat;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.AutoLinkEntity;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.MediaUrl;
import jp.norrato.jigtwi.android.util.ObjectStore;
import jp.norrato.jigtwi.android.util.TextUtil;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * Whole instances are serialized by ObjectStore into the blob that freeMemoryToDB stores.
 * Transient fields are not part of that blob and come back with default values after
 * deserialization.
 */
public class TimelineElement implements Serializable {
    // 固定値
    public static final long serialVersionUID = 140;

    // データベースで取得しない変数には、transientキーワードを付与する

    // ツイートの種類
    private ElementType mTEType;

    // データベース上の_id
    private long mOrderId = -1;
    
    // 関連するアカウントID
    private long mAccountId;

    // タブ情報
    private int mTabIndex;
    /**
     * Together with mAccountId, these values are matched against the accountid, tabindex and
     * tabstackdepth columns in the cache queries below. The home cache is tab index
     * TabType.HOME.ordinal() at stack depth 0.
     */
    private int mTabStackDepth;

    // 生成ロジックで作成されるツイートテキストを変数に持つ
    private transient List mTLTextElementList;

    // 汎用型のつぶやきID
    // リツイートの場合はリツイートしたつぶやきのID、DMの場合はDMのID
    private long mTweetId;

    // 投稿日
    // ダイレクトメッセージ、リツイート以外：投稿日。リツイート：リツイートされた日、ダイレクトメッセージ：DMの送信日
    private long mCreatedAt;

    // 表示上の投稿日
    private long mDisplayCreatedAt;

    // リツイートのつぶやきID(RTの場合)
    private long mRtId;

    // リツイート元の投稿日(RTの場合)
    private long mRTCreatedAt;
    
    // 空つぶやきの場合の、GET rangeのmax ID
    private long mBlankMaxId;

    private boolean mFavorited = false;  // ふぁぼったか
    private boolean mHasInReplyTo = false;  // リプライが発生しているか
    private long mInReplyToStatusId;  // リプライ先のID
    /**
     * Set only by getBlankTimelineElement, together with mBlankMaxId and the BLANK element type.
     */
    private boolean mIsBlank = false;
    private boolean mIsOwner = false;  // 自分かどうかすぐにわかるフラグ
    private transient boolean mBlankLoading = false;  // 空つぶやき読み込み中かどうか
    private boolean mIsRT = false;  // RTのツイート
    /**
     * When true, the text, user, link, source and URL-entity fields are null. Display code must
     * call restore before reading them.
     */
    private transient boolean mIsFreed = false; // DBに退避してメモリを解放したか
    /**
     * Read by canFreeMemoryToDB. While it is true, the element is not offered for freeing.
     */
    private transient boolean mProcessingInTweetAdapter = false; // TweetAdapter内の処理中かどうか
    private boolean mIsUnreceivedTweet = false; // 未受信ツイートかひとめでわかるようにするフラグ
    private transient boolean mShouldInsertAnimation = false;

    // 自分がRTしたか
    private boolean mRetweetedByMe = false;
    // リツイートの自分のつぶやきのID
    private long mRetweetedByMeId = 0;

    // 未読フラグ
    private boolean mUnread = false;

    // ミュートフラグ
    private boolean mIsMuted = false;

    // ミュートの期限
    private long mMuteTimelimit = 0;

    // シリアライズしたオブジェクト
    private transient byte[] mSerializedData;
    
    // リツイート数
    private long mRetweetCount;
    
    // サムネイル利用可能URL
    private String mThumbnailURL = null;

    // データベースで保存する物 ----------------------------------------------
    
    // 発言者（直post、またはDMの送り主）
    private TimelineUser mSender;
   
    // 以下ツイート(RTの場合はRT本文)の情報 -------------------------------

    private String mText;   // 本文
    /**
     * Filled from AutoLinkEntity extraction over mText, after which expandUrl replaces short URLs
     * in place with their expanded form. checkHasThumbnail and isToUserTweet read it; it is null
     * after freeing.
     */
    private String[] mLinks;// @とURLとハッシュタグ

    // 返信先ユーザーのスクリーンネーム(リプライの場合)
    private String mInReplyToScreenName;

    // 表示用の投稿元
    private String mDisplaySource;
    // どこから投稿されたか
    private String mSource;

    // 以下ダイレクトメッセージの情報 --------------------------------------

    // 送信先
    private TimelineUser mDMRecipient;

    //url
    private URLEntity[] mUrlEntities;

    // 以下リツイートの場合の追加情報 --------------------------------------

    // リツイート元のユーザー
    private TimelineUser mRtUser;

    // リツイート元のツイートがどこから投稿されたか(RTの場合)
    private String mRtSource;

    /**
     * コンストラクタ
     * 
     * @param dm ダイレクトメッセージ
     */
    public TimelineElement(DirectMessage dm, TweetTimeline tweetTimeline) throws TwitterException {
        // setMetadata must come first: initByDM reads mAccountId to look up the account's Twitter
        // client and to decide mIsOwner.
        setMetadata(tweetTimeline);
        initByDM(dm);
    }

    /**
     * コンストラクタ
     * 
     * @param status ツイート
     */
    public TimelineElement(Status status, TweetTimeline tweetTimeline) {
        try {
            // Metadata goes first here too, because initByStatus compares mSender's id with
            // mAccountId for mIsOwner and mRetweetedByMe.
            setMetadata(tweetTimeline);
            initByStatus(status);
        } catch (NullPointerException npe) {
            throw npe;
        }
    }

    public ElementType getType() {
        return mTEType;
    }

    /**
     * Used by the static factories. All fields keep their defaults, including mOrderId -1 and
     * mAccountId 0, until the factory sets them.
     */
    TimelineElement(){};
    
    /**
     * A null timeline leaves account id, tab index and stack depth at 0.
     */
    private void setMetadata(TweetTimeline tweetTimeline) {
        if (tweetTimeline != null) {
            mAccountId = tweetTimeline.getAccountId();
            mTabIndex = tweetTimeline.getTabIndex();
            mTabStackDepth = tweetTimeline.getTabStackDepth();
        }
    }
    
    /**
     * Builds an element with no tab metadata. The account id is assigned before initByStatus so
     * the ownership and retweeted-by-me flags are computed against it.
     */
    public static TimelineElement getTempTimelineElement(Status s, long accountId) {
        TimelineElement e = new TimelineElement();
        e.mAccountId = accountId;
        e.initByStatus(s);
        return e;
    }
    
    /**
     * No metadata is set, so mAccountId is still 0 when initByDM reads it.
     */
    public static TimelineElement getTempTimelineElement(DirectMessage dm) throws TwitterException {
        TimelineElement e = new TimelineElement();
        e.initByDM(dm);
        return e;
    }
    
    /**
     * For a retweet, the text, display date, reply fields, source and URL entities come from the
     * embedded original status. mTweetId, mSender, mCreatedAt, mRetweetCount and mFavorited stay
     * from the wrapping retweet. Example: account 42 retweets another user's tweet. mSender's id
     * is 42, so mIsOwner is true, mRetweetedByMe is true and mRetweetedByMeId becomes the
     * wrapper's mTweetId.
     */
    private void initByStatus(Status status) {
        try {
            mTEType = ElementType.STATUS;
            mTweetId = status.getId();
            mText = status.getText();
            mCreatedAt = status.getCreatedAt().getTime();
            mDisplayCreatedAt = mCreatedAt;
            mSender = UserCache.canonicalize(new TimelineUser(status.getUser()));
            mIsOwner = mSender.getId() == mAccountId;
            mRetweetCount = status.getRetweetCount();
            // A reply is recognised only by a positive in-reply-to status id. The screen name is
            // kept even when the id is 0 or less, and the footers check the id again.
            mHasInReplyTo = status.getInReplyToStatusId() > 0;
            mInReplyToScreenName = TextUtil.copyString(status.getInReplyToScreenName());
            mInReplyToStatusId = status.getInReplyToStatusId();
            // Source strings arrive as HTML anchors. normalizeSource keeps only the anchor's inner
            // text and turns an empty string into null.
            mSource = normalizeSource(status.getSource());
            mDisplaySource = mSource;
            Status statusForUrl = null;
            if (status.getRetweetedStatus() != null) {
                mIsRT = true;
                statusForUrl = status.getRetweetedStatus();
                mRtId = status.getRetweetedStatus().getId();
                mRtUser = UserCache.canonicalize(new TimelineUser(status.getRetweetedStatus().getUser()));
                mText = status.getRetweetedStatus().getText();
                mRTCreatedAt = status.getRetweetedStatus().getCreatedAt().getTime();
                mDisplayCreatedAt = mRTCreatedAt;
                mHasInReplyTo = status.getRetweetedStatus().getInReplyToStatusId() > 0;
                mInReplyToScreenName = status.getRetweetedStatus().getInReplyToScreenName();
                mInReplyToStatusId = status.getRetweetedStatus().getInReplyToStatusId();
                mRtSource = normalizeSource(status.getRetweetedStatus().getSource());
                mDisplaySource = mRtSource;
            }
            // statusForUrl is non-null exactly when mIsRT was set above, so the entities always
            // come from the same status that supplied mText.
            if (mIsRT) {
                mUrlEntities = CachedUrlEntity.merge(statusForUrl.getURLEntities(), statusForUrl.getMediaEntities());
            } else {
                mUrlEntities = CachedUrlEntity.merge(status.getURLEntities(), status.getMediaEntities());
            }
            // Links are extracted from the final mText, which is the original's text for retweets,
            // so they line up with the URL entities merged just above.
            mLinks = AutoLinkEntity.toTexts(AutoLinkEntity.extract(mText, null, false));
            expandUrl(mLinks);
            // Must run after expandUrl, so the image-page and YouTube checks see expanded URLs
            // rather than short ones.
            checkHasThumbnail();
            mFavorited = status.isFavorited();
            // 自分がRTしている
            mRetweetedByMe = mIsRT && (mSender.getId() == mAccountId);
            // 自分がRTした場合は mRetweetedByMeId に mTweetId を格納
            if (mRetweetedByMe) mRetweetedByMeId = mTweetId; 
            // 未読フラグ(最初は必ずfalse)
            mUnread = false;
        } catch (NullPointerException e) {
            throw e;
        }
    }
    
    /**
     * Builds a direct-message element. The sender and recipient are each fetched with showUser on
     * the account's client, and a TwitterException from either call leaves the constructor
     * unfinished. mInReplyToScreenName is set to the recipient's screen name so the footers can
     * show a "to" part for every DM, whatever the reply id.
     */
    private void initByDM(DirectMessage dm) throws TwitterException {
        try {
            mTEType = ElementType.DIRECT_MESSAGE;
            mTweetId = dm.getId();
            mText = dm.getText();
            
            mCreatedAt = dm.getCreatedAt().getTime();
            mDisplayCreatedAt = mCreatedAt;
            // twitter4j 4.0.7 gives only the ids of a message's users, so they are fetched by id
            // with the account's client.
            Twitter twitter = TabViewActivity.getInstance().getAccount(mAccountId).getTwitter();
            // These are two network calls per message. A failure here propagates out of the
            // constructor, and convertDm logs it and drops that message.
            mSender = UserCache.canonicalize(new TimelineUser(twitter.showUser(dm.getSenderId())));
            mIsOwner = mSender.getId() == mAccountId;
            mDMRecipient = UserCache.canonicalize(new TimelineUser(twitter.showUser(dm.getRecipientId())));
            
            // DM処理時の調整
            mInReplyToScreenName = TextUtil.copyString(mDMRecipient.getScreenName());
            
            mUrlEntities = CachedUrlEntity.merge(dm.getURLEntities(), dm.getMediaEntities());
            mLinks = AutoLinkEntity.toTexts(AutoLinkEntity.extract(mText, null, false));
            expandUrl(mLinks);
            checkHasThumbnail();
            mUnread = true;       // 未読フラグ(最初は必ずtrue)
        } catch (NullPointerException e) {
            throw e;
        }
    }
    
    /**
     * Walks each link and replaces it in place with the expanded URL of the first entity whose
     * short URL equals it exactly. Links with no matching entity, such as mentions and hashtags,
     * are left as they are. A null entity array leaves the links unchanged.
     */
    private void expandUrl(String[] links) {
        if (mUrlEntities == null) {
            return;
        }
        for (int i = 0 ; i < links.length ; i++) {
            for (URLEntity urlE : mUrlEntities) {
                if (urlE.getURL().toString().equals(links[i])) {
                    links[i] = urlE.getExpandedURL().toString();
                    break;
                }
            }
        }
    }

    /**
     * Maps a shortened display URL back to its short URL by exact match on the display URL.
     * Unmatched input, or a null entity array, returns the argument unchanged.
     */
    public String getUrlFromDisplayUrl(String displayUrl) {
        if (mUrlEntities == null) {
            return displayUrl;
        }
        for (URLEntity urlE : mUrlEntities) {
            if (displayUrl.equals(urlE.getDisplayURL())) {
                return urlE.getURL().toString();
            }
        }
        return displayUrl;
    }
    
    /**
     * The reverse of expandUrl: an exact match on the expanded URL yields the entity's short URL,
     * and anything else is returned unchanged.
     */
    public String getTcoUrlFromExpandedUrl(String expandedUrl) {
        if (mUrlEntities == null) {
            return expandedUrl;
        }
        for (URLEntity urlEntity : mUrlEntities) {
            if (expandedUrl.equals(urlEntity.getExpandedURL().toString())) {
                return urlEntity.getURL().toString();
            }
        }
        return expandedUrl;
    }
    
    /**
     * sourceタグをHTMLから外す。
     * 
     * @param source
     * @return normalized source
     */
    protected static String normalizeSource(String source) {
        if (source != null) {
            if (source.indexOf("<a href=") >= 0) {
                int matchEndIndex = source.indexOf("</a>");
                String innerText = source.substring(
                        source.indexOf(">") + 1,
                        matchEndIndex == -1 ? source.length() : matchEndIndex);
                return TextUtil.copyString(innerText);
            } else if (source.length() == 0) {
                return null;
            }
        }
        return source;
    }
    
    public long getTweetId() {
        return mTweetId;
    }
    
    public String getText() {
        return mText;
    }

    /**
     * 引用リツイート用のテキストを生成して返す。t.coをexpand_urlに置き換え。
     * 
     * @return
     */
    public String getQuoteText() {
        // Each entity's short URL is replaced with its expanded URL everywhere it occurs in the
        // text, in entity order. It returns mText unchanged when there are no entities, and null
        // when the element has been freed.
        String result = mText;
        if ((result == null) || (mUrlEntities == null)) {
            return result;
        }
        for (int i = 0; i < mUrlEntities.length; i++) {
            result = result.replace(
                    mUrlEntities[i].getURL(), mUrlEntities[i].getExpandedURL());
        }
        return result;
    }
    
    public TimelineUser getSender() {
        return mSender;
    }
    
    public TimelineUser getDMRecipient() {
        return mDMRecipient;
    }
    
    public TimelineUser getRtUser() {
        return mRtUser;
    }
    
    public boolean isRT() {
        return mIsRT;
    }
    
    public long getRtId() {
        return mRtId;
    }
    
    public String[] getLinks() {
        return mLinks;
    }
    
    public URLEntity[] getUrlEntities() {
        return mUrlEntities;
    }

    public boolean isFavorited() {
        return mFavorited;
    }
    
    public void setFavorited(boolean favorited) {
        mFavorited = favorited;
    }

    /**
     * Both the flag and a positive id are required, so setRetweetedByMe(true, 0) still reads as
     * not retweeted.
     */
    public boolean isRetweetedByMe() {
        return mRetweetedByMe && (mRetweetedByMeId > 0);
    }
    
    public void setRetweetedByMe(boolean retweeted, long retweetedId) {
        this.mRetweetedByMe = retweeted;
        this.mRetweetedByMeId = retweetedId;
    }
    
    public boolean isUnread() {
        return mUnread;
    }

    public void setUnread(boolean unread) {
        this.mUnread = unread;
    }
    
    public long getRetweetedByMeId() {
        return mRetweetedByMeId;
    }

    public long getRetweetCount() {
        return mRetweetCount;
    }
    
    public boolean hasInReplyTo() {
        return mHasInReplyTo;
    }

    public long getInReplyToStatusId() {
        return mInReplyToStatusId;
    }

    public String getInReplyToScreenName() {
        return mInReplyToScreenName;
    }

    protected void setTweetId(long id) {
        this.mTweetId = id;
    }
    
    /**
     * Keeps the first link that MediaUrl treats as an image page or a YouTube URL and stops there.
     * If no link matches, mThumbnailURL stays null. It needs mLinks to be non-null, which both
     * init methods guarantee before calling it.
     */
    private void checkHasThumbnail() {
        for (int i = 0; i < mLinks.length; i++) {
            String link = mLinks[i];
            if (mThumbnailURL == null) {
                if (MediaUrl.isImagePage(link)
                        || MediaUrl.isYoutubeUrl(link)) {
                    mThumbnailURL = link;
                    break;
                }
            }
        }
    }
    
    public boolean hasThumbnailURL() {
        if (mThumbnailURL == null) {
            return false;
        }
        return true;
    }
    
    public String getThumbnailURL() {
        return mThumbnailURL;
    }
       
    /**
     * Each part is prefixed with a space, so a non-empty result starts with one. The order is the
     * retweet note (the owner text when isRetweetedByMe holds, otherwise one naming mSender), then
     * the recipient, then the source. A DM shows the recipient whenever the screen name is set,
     * while a status shows it only when the reply id is positive. For retweets mDisplaySource
     * holds the original's source.
     */
    public String getFooter(Context context) {
        String result = "";
        if (isRetweetedByMe()) {
            result += " "
                    + context.getString(R.string.timeline_element_footer_retweet_owner);
        } else if (mIsRT) {
            result += " "
                    + context.getString(R.string.timeline_element_footer_retweet, mSender.getName());
        }
        if (mInReplyToScreenName != null) {
            if (mTEType == ElementType.DIRECT_MESSAGE) {
                result += " "
                        + context.getString(R.string.timeline_element_footer_to_user, mInReplyToScreenName);
            } else if (mTEType == ElementType.STATUS) {
                if (mInReplyToStatusId > 0) {
                    result += " "
                            + context.getString(R.string.timeline_element_footer_to_user, mInReplyToScreenName);
                }
            }
        }
        if (mDisplaySource != null) {
            result += " " + context.getString(R.string.timeline_element_footer_source, mDisplaySource);
        }
        return result;
    }

    /**
     * Starts with the long-form time from getCreatedAt(true), so there is no leading space, then
     * appends the recipient and source parts under the same rules as getFooter. The source is
     * taken from mRtSource for retweets.
     */
    public String getFooterTweetDetail(Context context) {
        String source = mSource;
        if (mIsRT) {
            source = mRtSource;
        }
        String sendTime = getCreatedAt(true);
        String result = sendTime;
        if (mInReplyToScreenName != null) {
            if (mTEType == ElementType.DIRECT_MESSAGE) {
                result += " "
                        + context.getString(R.string.timeline_element_footer_to_user, mInReplyToScreenName);
            } else if (mTEType == ElementType.STATUS) {
                if (mInReplyToStatusId > 0) {
                    result += " "
                            + context.getString(R.string.timeline_element_footer_to_user, mInReplyToScreenName);
                }
            }
        }
        if (source != null) {
            result += " " + context.getString(R.string.timeline_element_footer_source, source);
        }
        return result;
    }

    /**
     * フッターの更新間隔(ミリ秒)
     */
    public long getUpdateFooterTime() {
        long updateTimeFooter = 1000;
        if (AppPreferences.getTweetTimeFormat() == TweetTimeFormat.ABSOLUTE) {
            updateTimeFooter = 1000 * 60;
        }
        return updateTimeFooter;
    }

    /**
     * Returns null for non-retweets. It tests the raw mRetweetedByMe flag rather than
     * isRetweetedByMe. Otherwise it restores a freed element before reading mSender, because
     * freeing nulls it, and shows the owner text when the given account is the retweeter.
     */
    public String getFooterTweetDetailRetweet(Account account, Context context) {
        if (!mIsRT) {
            return null;
        }
        String result = "";
        if (mRetweetedByMe) {
            result += context.getString(R.string.timeline_element_footer_retweet_owner);
        } else if (mIsRT) {
        	if ( mIsFreed ) restore( context );
            if (account.getId() == mSender.getId()) {
                result += context.getString(R.string.timeline_element_footer_retweet_owner);
            } else {
                result += context.getString(R.string.timeline_element_footer_retweet, mSender.getName());
            }
        }
        return result;
    }

    /**
     * A zero count gives an empty string; any other count is formatted into the resource string as
     * text.
     */
    public String getFooterRetweetCountText(Context context) {
        long count = getRetweetCount();
        if (count == 0) {
            return "";
        } else {
            return context.getString(R.string.timeline_element_footer_retweet_count_text, String.valueOf(count));
        }
    }
    
    /**
     * Returns the raw epoch milliseconds of this status, which for a retweet is the retweet time
     * rather than the original post time.
     */
    public long mCreatedAt() {
        return mCreatedAt;
    }

    /**
     * Formats mDisplayCreatedAt, which for a retweet is the original post time, according to the
     * preference. ABSOLUTE uses getAbsoluteTweetTime. TWITTER with longText gives the full year,
     * month, day and time. TWITTER without longText uses getTwitterTweetTime. Any other format
     * gives relative text.
     */
    public String getCreatedAt(boolean longText) {
        TweetTimeFormat format = AppPreferences.getTweetTimeFormat();
        if (format == TweetTimeFormat.ABSOLUTE) {
            return getAbsoluteTweetTime(mDisplayCreatedAt, longText);
        } else if (format == TweetTimeFormat.TWITTER) {
            if (longText) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(mDisplayCreatedAt));
                int year2 = calendar.get(Calendar.YEAR);
                int month2 = calendar.get(Calendar.MONTH)  + 1;
                int day2 = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                StringBuilder minuteK = new StringBuilder();
                minuteK.append(minute);
                // Only the minute is zero-padded: 9 hours 5 minutes reads 9:05, and hours are
                // never padded.
                if (minute < 10) {
                    minuteK.insert(0, "0");
                }
                return year2 + "年" + month2 + "月" + day2 + "日 " + hour + ":" +  minuteK.toString();
            } else {
                return getTwitterTweetTime(mDisplayCreatedAt);
            }
        } else {
            return getRelativeTweetTime(mDisplayCreatedAt);
        }
    }

    /**
     * Same choice of format as getCreatedAt(boolean) but for any timestamp, and the ABSOLUTE and
     * TWITTER cases always use the long form.
     */
    public String getCreatedAt(long createdAt) {
        TweetTimeFormat format = AppPreferences.getTweetTimeFormat();
        if (format == TweetTimeFormat.ABSOLUTE) {
            return getAbsoluteTweetTime(createdAt, true);
        } else if (format == TweetTimeFormat.TWITTER) {
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(new Date(createdAt));
            int year2 = calendar.get(Calendar.YEAR);
            int month2 = calendar.get(Calendar.MONTH)  + 1;
            int day2 = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            StringBuilder minuteK = new StringBuilder();
            minuteK.append(minute);
            if (minute < 10) {
                minuteK.insert(0, "0");
            }
            return year2 + "年" + month2 + "月" + day2 + "日 " + hour + ":" +  minuteK.toString();
        } else {
            return getRelativeTweetTime(createdAt);
        }
    }
    
    /**
     * Compares the current date with the post date in the default time zone. A different year
     * gives month, day and time, with the year in front only when longText is set. The same month
     * and day give just the time, such as 9:05, and any other day this year gives month, day and
     * time. longText matters only in the different-year case.
     */
    public static String getAbsoluteTweetTime(long createdAt, boolean longText) {
        Calendar calendar = Calendar.getInstance();
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH)  + 1;
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);
        
        calendar.setTime(new Date(createdAt));
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH)  + 1;
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String minuteK = String.valueOf(minute);
        if (minute < 10) {
            minuteK = "0" + minuteK;
        }
        if (year1 != year2) {
            if (longText) {
                return year2 + "年" + month2 + "月" + day2 + "日 " + hour + ":" +  minuteK;
            } else {
                return month2 + "月" + day2 + "日 " + hour + ":" +  minuteK;
            }
        }
        if ((month1 == month2) && (day1 == day2)) {
            return hour + ":" +  minuteK;
        }
        return month2 + "月" + day2 + "日 " + hour + ":" +  minuteK;
    }
    
    /**
     * The parameter is a creation time and is overwritten with the elapsed milliseconds. Each unit
     * is truncated and the largest non-zero one wins. Example: 90000 ms ago gives 90 seconds and 1
     * minute, so the result is "1分前"; 25 hours gives "1日前". An elapsed time under one second, or a
     * future timestamp, makes every unit 0 or less and gives "今".
     */
    public static String getRelativeTweetTime(long timeDifference) {
        timeDifference = System.currentTimeMillis() - timeDifference;
        int second = (int)(timeDifference / 1000);
        int minute = (int)(timeDifference / 1000 / 60);
        int hour = (int)(timeDifference / 1000 / 60 / 60);
        int day = (int)(timeDifference / 1000 / 60 / 60 / 24);
        if (day > 0) {
            return day + "日前";
        }
        if (hour > 0) {
            return hour + "時間前";
        }
        if (minute > 0) {
            return minute + "分前";
        }
        if (second > 0) {
            return second + "秒前";
        }
        return "今";
    }
    
    /**
     * Truncates like getRelativeTweetTime but drops the "前" suffix. Once a full day has passed it
     * shows the post's month and day instead of a count.
     */
    public static String getTwitterTweetTime(long createdAt) {
        long timeDifference = System.currentTimeMillis() - createdAt;
        int second = (int)(timeDifference / 1000);
        int minute = (int)(timeDifference / 1000 / 60);
        int hour = (int)(timeDifference / 1000 / 60 / 60);
        int day = (int)(timeDifference / 1000 / 60 / 60 / 24);
        if (day > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(createdAt));
            int month2 = calendar.get(Calendar.MONTH)  + 1;
            int day2 = calendar.get(Calendar.DAY_OF_MONTH);
            return month2 + "月" + day2 + "日";
        }
        if (hour > 0) {
            return hour + "時間";
        }
        if (minute > 0) {
            return minute + "分";
        }
        if (second > 0) {
            return second + "秒";
        }
        return "今";
    }

    /**
     * A status whose conversion throws is logged and skipped, so the result can be shorter than
     * the input. tweetTimeline is dereferenced for every element to set the unread flag.
     */
    public static List convertStatus(List pagableList, TweetTimeline tweetTimeline) {
        List result = new ArrayList();
        for (Iterator i = pagableList.iterator(); i.hasNext();) {
            Status status = (Status) i.next();
            try {
                TimelineElement element = new TimelineElement(status, tweetTimeline);
                boolean unread = tweetTimeline.isUnread(element);
                element.setUnread(unread);
                result.add(element);
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
        return result;
    }

    /**
     * Returns a list of at most one element, empty on failure. The unread flag keeps the false
     * value set by initByStatus.
     */
    public static List convertStatus(Status status, TweetTimeline tweetTimeline) {
        List result = new ArrayList();
            try {
                result.add(new TimelineElement(status, tweetTimeline));
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        return result;
    }

    /**
     * Unlike convertStatus, there is no unread lookup here, so every element keeps mUnread false.
     */
    public static List convertStatusSearch(List pagableList, TweetTimeline tweetTimeline) {
        List result = new ArrayList();
        for (Iterator i = pagableList.iterator(); i.hasNext();) {
            Status status = (Status)i.next();
            try {
                result.add(new TimelineElement(status, tweetTimeline));
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
        return result;
    }

    /**
     * The unread flag initByDM sets to true is overwritten with tweetTimeline.isUnread. A message
     * whose user lookup fails is logged and left out.
     */
    public static List convertDm(List pagableList, TweetTimeline tweetTimeline) {
        List result = new ArrayList();
        for (Iterator i = pagableList.iterator(); i.hasNext();) {
            DirectMessage dm = (DirectMessage) i.next();
            try {
                TimelineElement element = new TimelineElement(dm, tweetTimeline);
                boolean unread = tweetTimeline.isUnread(element);
                element.setUnread(unread);
                result.add(element);
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
        return result;
    }
    
    public boolean isOwner() {
        return mIsOwner;
    }

    /**
     * Returns null for DMs and for blank elements, since only STATUS sets the id and name. For a
     * retweet it links to the original using mRtId and mRtUser. It also returns null when the
     * needed user's screen name is null.
     */
    public String getURL() {
        if (mTEType == ElementType.DIRECT_MESSAGE) {
            return null;
        }
        String tweetId = null;
        String screenName = null;
        if (mTEType == ElementType.STATUS) {
            if (mIsRT) {
                tweetId = mRtId + "";
                screenName = mRtUser.getScreenName();
            } else {
                tweetId = mTweetId + "";
                screenName = mSender.getScreenName();
            }
        }
        if ((tweetId == null) || (screenName == null)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("http://twitter.com/")
                .append(screenName)
                .append("/status/")
                .append(tweetId);
        return sb.toString();
    }

    public boolean isBlank() {
        return mIsBlank;
    }
    
    public void setIsBlank(boolean isBlank) {
        mIsBlank = isBlank;
    }
    
    public long getBlankMaxId() {
        return mBlankMaxId;
    }
    
    public void setBlankMaxId(long maxId) {
        mBlankMaxId = maxId;
    }

    public boolean isBlankLoading() {
        return mBlankLoading;
    }

    public void setBlankLoading(boolean blankLoading) {
        mBlankLoading = blankLoading;
    }
    
    public boolean isToUserTweet(String userName) {
        if ((mLinks == null) || (mLinks.length == 0)) {
            return false;
        }
        for (int i = 0 ; i < mLinks.length ; i++) {
            if (mLinks[i].equals("@" + userName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The placeholder's tweet id is one below maxId. For example, maxId 1000 gives tweet id 999.
     */
    public static TimelineElement getBlankTimelineElement(long maxId, TweetTimeline tweetTimeline) {
        TimelineElement result = new TimelineElement();
        result.mTEType = ElementType.BLANK;
        result.setMetadata(tweetTimeline);
        result.setIsBlank(true);
        result.setBlankMaxId(maxId);
        result.setTweetId(maxId - 1);
        return result;
    }

    public List getTLTextElementTop(long userId, Context context, NameDisplayMode nameMode) {
        List<TweetText> result = new ArrayList<TweetText>();
        if ( mIsFreed ) {
            restore( context );
        }
        // Reached when the element is freed and restore could not bring mSender back; an empty
        // header is returned.
        if (mSender == null) {
            return result;
        }
        String[] nameAndUserName = choiceNameOrScreenName(nameMode, mSender);
        if (isRT()) {
            nameAndUserName = choiceNameOrScreenName(nameMode, getRtUser());
        }

        // 誰宛てtweetかどうか
        String toOrFrom = "";
        if (getType() == ElementType.DIRECT_MESSAGE) {
            if (mSender.getId() == userId) {
                toOrFrom = "To: ";
                nameAndUserName = choiceNameOrScreenName(nameMode, getDMRecipient());
            } else {
                toOrFrom = "From: ";
            }
        }

        // 名前部分
        String name = nameAndUserName[0];
        String userName = nameAndUserName[1];
        result.add(0, TweetText.createMention(name));

        // 2つ目の名前部分
        boolean hasUserName = false;
        if (userName.length() > 0) {
            result.add(1, TweetText.createHashtag(" " + userName));
            hasUserName = true;
        }
        // RT処理
        if (isRT()) {
            // RTアイコン
            result.add(0, TweetText.createRetweet());
            result.add(1, new TweetText(" "));
        }
        if (toOrFrom.length() > 0) {
            result.add(0, new TweetText(toOrFrom));
            result.add(hasUserName ? 3 : 2, new TweetText("\n"));
        } else if (hasUserName) {
            result.add(isRT() ? 4 : 2, new TweetText("\n"));
        }
        return result;
    }

    /**
     * The result is cached in the transient mTLTextElementList until freeing or deserialization
     * clears it. A space is appended to mText before parsing, and a trailing piece that is exactly
     * " " is removed afterwards.
     */
    public List getTLTextElement(long userId, Context context, NameDisplayMode nameMode) {
        if (mTLTextElementList != null) {
            return mTLTextElementList;
        }

        // Tweet本文の部分
        mTLTextElementList = TweetText.parseWithEntities(mText + " ", mUrlEntities);
        if ((mTLTextElementList != null)
                && ((TweetText) mTLTextElementList.get(mTLTextElementList.size() - 1))
                        .getText().equals(" ")) {
            mTLTextElementList.remove(mTLTextElementList.size() - 1);
        }
        return mTLTextElementList;
    }
    
    protected static String[] choiceNameOrScreenName(NameDisplayMode nameMode, User user) {
        String[] result = new String[] { "", "" };
        if (nameMode == NameDisplayMode.SCREEN_NAME) {
            result[0] = "@" + user.getScreenName();
        } else if (nameMode == NameDisplayMode.NAME) {
            result[0] = user.getName();
        } else if (nameMode == NameDisplayMode.SCREEN_NAME_AND_NAME) {
            result[0] = "@" + user.getScreenName();
            result[1] = user.getName();
        } else {
            result[0] = user.getName();
            result[1] = "@" + user.getScreenName();
        }
        return result;
    }
    
    public long getOrderId() {
        return mOrderId;
    }

    public long getAccountId() {
        return mAccountId;
    }

    public int getTabIndex() {
        return mTabIndex;
    }

    public int getTabStackDepth() {
        return mTabStackDepth;
    }

    public byte[] getSerializedData() {
        return mSerializedData;
    }

    public void setOrderId(long orderId) {
        this.mOrderId = orderId;
    }

    public void setAccountId(long accountId) {
        this.mAccountId = accountId;
    }

    public void setTabIndex(int tabIndex) {
        this.mTabIndex = tabIndex;
    }

    public void setTabStackDepth(int tabStackDepth) {
        this.mTabStackDepth = tabStackDepth;
    }

    public void setSerializedData(byte[] serializedData) {
        this.mSerializedData = serializedData;
    }
    
    /**
     * Blank placeholders, elements already freed and elements flagged as being processed by
     * TweetAdapter are never offered for freeing.
     */
    public boolean canFreeMemoryToDB() {
        return ( !mIsFreed && (mTEType != ElementType.BLANK) && !mProcessingInTweetAdapter );
    }
    
    public boolean isFreed() {
        return mIsFreed;
    }
    
    /**
     * Works in two phases. It first serializes every element while all fields are still present
     * and saves them all in one TimelineStore call. If anything throws, all blobs are cleared, the
     * elements stay intact and the result is false. Only after a successful save are the heavy
     * fields and the blob nulled and mIsFreed set. The rows are later found again by mOrderId.
     */
    public static boolean freeMemoryToDB( Context context, List<TimelineElement> elements ) {
        try {
            for (TimelineElement e : elements){
                // シリアライズ化
                e.setSerializedData( ObjectStore.serialize( e ) );
            }
            // まとめてDBに保存
            TimelineStore.saveElements( elements.toArray( new TimelineElement[0] ),
                    context );
            DebugLog.verbose( "DB退避成功！" );
        } catch ( Exception e ) {
            DebugLog.error( "DB退避失敗！", e );
            DebugLog.logException( e );
            // 失敗時はシリアライズデータを削除
            for (TimelineElement e1 : elements){
                e1.setSerializedData( null );
            }
            return false;
        }
        
        for (TimelineElement e : elements ) {
            // Each element is cleared while holding its own lock, so code that synchronizes on the
            // same element sees it either whole or fully freed.
            synchronized(e) {
                // 各種データを削除する
                e.mSerializedData = null;
                e.mSender = null;
                e.mText = null;
                e.mLinks = null;
                e.mThumbnailURL = null;
                e.mInReplyToScreenName = null;
                e.mDisplaySource = null;
                e.mSource = null;
                e.mDMRecipient = null;
                e.mRtUser = null;
                e.mRtSource = null;
                e.mTLTextElementList = null;
                e.mUrlEntities = null;
                e.mIsFreed = true;
            }
        }
        return true;
    }
    
    /**
     * Looks up the row whose _id equals mOrderId and restores from its blob. It returns false when
     * no row matches, which includes the default mOrderId of -1.
     */
    public boolean restore( Context context ) {
        TimelineElement[] elements = TimelineStore
                .loadElements( context, "_id=?",
                        new String[]{ getOrderId() + "" }, null, null );
        if ( elements != null && elements.length > 0 )
            return restore( elements[0].getSerializedData() );
        return false;
    }
    
    /**
     * Deserializes a copy and copies its fields into this object, so existing references, for
     * example in an adapter, see the restored content. mOrderId, account and tab metadata, mute
     * fields and the transient UI flags keep their current values. If deserialization throws, the
     * error is logged, nothing is copied and the result is false.
     */
    public boolean restore( byte[] s ) {
        try {
            TimelineElement elm = (TimelineElement) ObjectStore.deserialize( s );
            mSerializedData = elm.mSerializedData;
            mTweetId = elm.mTweetId;
            mCreatedAt = elm.mCreatedAt;
            mDisplayCreatedAt = elm.mDisplayCreatedAt;
            mRtId = elm.mRtId;
            mRTCreatedAt = elm.mRTCreatedAt;
            mBlankMaxId = elm.mBlankMaxId;
            mFavorited = elm.mFavorited;
            mHasInReplyTo = elm.mHasInReplyTo;
            mInReplyToStatusId = elm.mInReplyToStatusId;
            mIsBlank = elm.mIsBlank;
            mIsOwner = elm.mIsOwner;
            mIsRT = elm.mIsRT;
            mIsUnreceivedTweet = elm.mIsUnreceivedTweet;
            mRetweetedByMeId = elm.mRetweetedByMeId;
            mRetweetedByMe = elm.mRetweetedByMe;
            mUnread = elm.mUnread;
            mRetweetCount = elm.mRetweetCount;
            mSender = elm.mSender;
            mText = elm.mText;
            mLinks = elm.mLinks;
            mThumbnailURL = elm.mThumbnailURL;
            mInReplyToScreenName = elm.mInReplyToScreenName;
            mDisplaySource = elm.mDisplaySource;
            mSource = elm.mSource;
            mDMRecipient = elm.mDMRecipient;
            mRtUser = elm.mRtUser;
            mRtSource = elm.mRtSource;
            mTLTextElementList = elm.mTLTextElementList;
            mUrlEntities = elm.mUrlEntities;
            mTEType = elm.mTEType;
            // Set explicitly even though the deserialized copy's transient flag is already false.
            // The addCount here is matched by subtractCount in saveHomeTL.
            mIsFreed = false;
            MemoryManager.addCount( 1 );
            return true;
        } catch ( Exception e ) {
            DebugLog.error( "デシリアライズ失敗！", e );
            DebugLog.logException( e );
        }
        return false;
    }
    
    public void setIsMuted( boolean isMuted ) {
        this.mIsMuted = isMuted;
    }
    
    public boolean isMuted() {
        return this.mIsMuted;
    }
    
    public void setMuteTimelimit( long timelimit ) {
        this.mMuteTimelimit = timelimit;
    }
    
    public long getMuteTimelimit() {
        return this.mMuteTimelimit;
    }
    
    public void setProcessingInTweetAdapter( boolean processing ) {
        this.mProcessingInTweetAdapter = processing;
    }
    
    /**
     * Unlike getURL, this uses the https mobile host and is also built for DMs. When the needed
     * user is null, for example after freeing, only the base prefix is returned.
     */
    public String getTweetURL() {
        String result = "https://mobile.twitter.com/";
        if (isRT()) {
            if (getRtUser() != null) {
                result += getRtUser().getScreenName() + "/status/" + getRtId();
            }
        } else {
            if (getSender() != null) {
                result += getSender().getScreenName() + "/status/" + getTweetId();
            }
        }
        return result;
    }
    
    public boolean isUnreceivedTweet() {
        return this.mIsUnreceivedTweet;
    }
    
    public void setIsUnreceivedTweet(boolean isUnreceivedTweet) {
        this.mIsUnreceivedTweet = isUnreceivedTweet;
    }
    
    /**
      * ホームタイムラインを保存する
     * @param context
     * @param accountsMap
     */
    public static void saveHomeTL(Context context, Map accountsMap) {
        DebugLog.verboseMark();
        long startTime = System.currentTimeMillis();
        for (long accountId : (Set<Long>)accountsMap.keySet()) {
            DebugLog.verbose("accountId = " + accountId);
            List<Stack> accountStacks = (List<Stack>)accountsMap.get(accountId);
            if ((accountStacks == null) || (accountStacks.size() <= TabType.HOME.ordinal())) {
                DebugLog.verboseMark();
                continue;
            }

            Stack homeStack = accountStacks.get(TabType.HOME.ordinal());
            if ((homeStack == null) || (homeStack.size() == 0)) {
                DebugLog.verboseMark();
                continue;
            }

            TweetTimeline timeline = (TweetTimeline)homeStack.get(0);
            if (timeline == null) {
                DebugLog.verboseMark();
                continue;
            }

            TweetAdapter adapter = timeline.getAdapter();
            if (adapter == null) {
                DebugLog.verboseMark();
                continue;
            }

            List itemList = adapter.getItemList();
            if ((itemList == null) || (itemList.size() == 0)) {
                DebugLog.verboseMark();
                continue;
            }

            // subList gives a view of the first 100 items, or all of them if there are fewer; the
            // adapter's list itself is not trimmed.
            itemList = itemList.subList(0, Math.min(itemList.size(), 100));
            List<TimelineElement> saveList = new ArrayList<TimelineElement>();
            for (Iterator i = itemList.iterator(); i.hasNext();) {
                TimelineElement e = (TimelineElement) i.next();
                if (!e.isFreed()) {
                    saveList.add(e);
                }
            }
            freeMemoryToDB(context, saveList);
            MemoryManager.subtractCount(saveList.size());
        }
        DebugLog.verbose("保存時間: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * ホームTLを読み込む
     * @param context
     * @param userId
     * @param minCreatedAt 先頭要素の投稿日がこれより古い場合はnullを返す
     * @return
     */
    public static TimelineElement[] loadHomeTL( Context context, long userId, long minCreatedAt) {
        DebugLog.verboseMark();
        TimelineElement[] result = TimelineStore.loadElements(
                context, "accountid=? and tabindex=? and tabstackdepth=?",
                new String[] { userId + "", TabType.HOME.ordinal() + "", 0 + "" }, "tweetid desc", "100");        
        if (result == null) {
            return null;
        }
        boolean isFirst = true;
        for (TimelineElement e : result) {
            if (!e.restore( e.getSerializedData() )) {
                return null;
            }
            if (isFirst) {
                isFirst = false;
                if (e.mCreatedAt < minCreatedAt) {
                    return null;
                }
            }
        }
        return result;
    }

    /**
     * ホームTLのキャッシュを削除する
     * @param context
     * @param accountId
     */
    public static void removeHomeTLCache(Context context, long accountId) {
        DebugLog.verboseMark();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        int deletedCount = db.delete(
                "TimelineElement", 
                "accountid=? and tabindex=? and tabstackdepth=?", 
                new String[] {
                        String.valueOf(accountId),
                        TabType.HOME.ordinal() + "",
                        0  + "" });
        DebugLog.verbose("deletedCount = " + deletedCount);
    }

    /**
     * キャッシュを削除する
     * 指定アカウントの非ホームタイムラインのキャッシュと、アプリに表示中の古いホームタイムラインのキャッシュを破棄する
     * @param context
     * @param accountsMap
     */
    public static void removeCache(Context context, Map accountsMap) {
        DebugLog.verboseMark();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        for (long accountId : (Set<Long>)accountsMap.keySet()) {
            List<Stack> accountStacks = (List<Stack>)accountsMap.get(accountId);
            if ((accountStacks == null) || (accountStacks.size() <= TabType.HOME.ordinal())) {
                DebugLog.verboseMark();
                continue;
            }
    
            Stack homeStack = accountStacks.get(TabType.HOME.ordinal());
            if ((homeStack == null) || (homeStack.size() == 0)) {
                DebugLog.verboseMark();
                continue;
            }
    
            TweetTimeline timeline = (TweetTimeline)homeStack.get(0);
            if (timeline == null) {
                DebugLog.verboseMark();
                continue;
            }
    
            TweetAdapter adapter = timeline.getAdapter();
            if (adapter == null) {
                DebugLog.verboseMark();
                continue;
            }
    
            List itemList = adapter.getItemList();
            if ((itemList == null) || (itemList.size() == 0)) {
                DebugLog.verboseMark();
                continue;
            }
    
            itemList = itemList.subList(0, Math.min(itemList.size(), 100));
            // The boundary is the tweet id of the last item within the 100-item window saveHomeTL
            // also uses.
            TimelineElement lastElement = (TimelineElement) itemList.get(itemList.size() - 1);
            long savedTweetId = lastElement.getTweetId();
            
            int deletedCount = db.delete(
                    "TimelineElement", 
                    "accountid=? and (tabindex!=? or tabstackdepth!=? or tweetid<?)", 
                    new String[] {
                            timeline.getAccountId() + "",
                            timeline.getTabIndex() + "",
                            timeline.getTabStackDepth() + "",
                            String.valueOf(savedTweetId) });
            DebugLog.verbose("deletedCount = " + deletedCount);
        }
    }

    /**
     * 全キャッシュを削除する
     * 
     * @param db
     * @param accountId
     */
    public static void removeAllCache(SQLiteDatabase db, long accountId) {
        try {
            db.delete(
                    "TimelineElement", 
                    "accountid=?", 
                    new String[] { String.valueOf(accountId) });
        } catch (Exception e) {
        }
    }
    
    /**
     * Counts by loading every cached row through TimelineStore, so the cost grows with the table
     * size.
     */
    public static int getCacheCount(Context context) {
        return TimelineStore.loadElements(context, null, null, null, null).length;
    }
    
    public boolean shouldInsertAnimation() {
        return mShouldInsertAnimation;
    }
    
    public void setShouldInsertAnimation(boolean shouldInsertAnimation) {
        mShouldInsertAnimation = shouldInsertAnimation;
    }
    
    @Override
    public String toString() {
    	// After freeing, mSender is null and the sender part prints as "null".
    	return mTweetId + "/" + mSender;
    }
}
