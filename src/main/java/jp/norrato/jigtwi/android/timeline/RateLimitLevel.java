/*
 * Rate-limit warning levels, each with an ARGB colour; NONE is opaque white.
 */
package jp.norrato.jigtwi.android.timeline;

public enum RateLimitLevel {
	NONE(0xffffffff),
	YELLOW(0xffe0e000),
	RED(0xffff8000);

	public int color;

	RateLimitLevel(int color) {
		this.color = color;
	}

}
