package jp.norrato.jigtwi.android.users;

/**
 * The kinds of user list a UsersTab shows. Several names stand for the same kind.
 */
public final class UserListType {
	public static final int FRIENDS = 0;
	public static final int FOLLOWERS = 1;
	public static final int LIST_MEMBERS = 2;
	/** The users who retweeted one tweet. */
	public static final int RETWEETS = 3;
	public static final int SEARCH = 4;

	public static final int FOLLOWING = FRIENDS;
	public static final int FOLLOWER = FOLLOWERS;
	public static final int LIST_MEMBER = LIST_MEMBERS;
	public static final int RETWEETER = RETWEETS;
	public static final int RETWEETED_BY = RETWEETS;
}
