package jp.norrato.jigtwi.android.timeline;

/**
 * The kind of timeline a TweetTimeline shows, which decides the Twitter call that loads it.
 */
public enum TimelineType {
	HOME_TL,
	MENTIONS,
	DM,
	LIST,
	SEARCH,
	USER_TL,
	FAVOURITES,
	RETWEETS_OF_ME,
	CONVERSATION
	;
}
