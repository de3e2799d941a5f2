/*
 * Holds one drawn piece of a TweetText: its owner, its bounding rectangle, and its start and end
 * offsets, as created by TweetText.addSpan.
 */
package jp.norrato.jigtwi.android.timeline;

import android.graphics.Rect;

/**
 * ツイート本文内の表示要素。同じ<code>TweetText</code>に属するそれぞれのセグメントを表す。
 *
 */
public final class TweetTextSpan {

	final TweetText owner;

	public Rect bounds;
	public short start;
	public short end;

	public TweetTextSpan(TweetText owner, Rect area, short start, short end) {
		this.owner = owner;
		bounds = area;
		this.start = start;
		this.end = end;
	}
}
