package jp.norrato.jigtwi.android.timeline;

import jp.norrato.jigtwi.android.R;

/**
 * The kinds of timeline row. Each has its layout and the colouring attribute index of its balloon
 * (for BLANK, of its bar).
 */
public enum TweetRowType {
	NORMAL(R.layout.timeline_tweet, 0),
	OWNER(R.layout.timeline_tweet_owner, 3),
	NORMAL_TO_ME(R.layout.timeline_tweet_to_me, 4),
	OWNER_TO_ME(R.layout.timeline_tweet_owner_to_me, 5),
	BLANK(R.layout.timeline_tweet_blank, 11),
	;

	private int layoutResId;
	private int styleId;

	private TweetRowType(int layoutResId, int styleId) {
		this.layoutResId = layoutResId;
		this.styleId = styleId;
	}

	public int getLayoutResId() {
		return layoutResId;
	}

	/**
	 * Index into AttrIds.attrIdsE, read with ColoringCache.getAttrResourceId.
	 */
	public int getStyleId() {
		return styleId;
	}
}
