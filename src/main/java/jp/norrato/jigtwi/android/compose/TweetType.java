package jp.norrato.jigtwi.android.compose;

/**
 * ツイート投稿方法
 */
public enum TweetType {
	/** 新規投稿 */
	NEW,
	/** 返信ツイート */
	REPLY,
	/** リツイート */
	RT,
	/** 引用リツイート */
	QT,
	/** ツイートURL */
	TWEET_URL,
	/** 指定ユーザー宛てツイート */
	TO_USER,
	/** 共有 */
	SHARE,
	/** 複数返信ツイート **/
	MULTI_REPLY
}
