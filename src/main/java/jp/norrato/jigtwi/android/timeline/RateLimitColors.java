/*
 * Picks a rate-limit warning level from the requests left per minute until reset: below 0.333 is
 * RED, below 0.667 is YELLOW, and anything else or a null status is NONE.
 */
package jp.norrato.jigtwi.android.timeline;

/**
 * RateLimitの色。
 *
 */
public final class RateLimitColors {

	public static RateLimitLevel rateLimitColor(CachedRateLimitStatus status) {
		if (status == null) {
			return RateLimitLevel.NONE;
		}

		// For example, 4 remaining over 15 minutes is about 0.267 per minute, which gives RED.
		final float perMinute = ((float) status.getRemaining()) / status.getMinutesLeft();

		if (perMinute < 0.333f) {
			return RateLimitLevel.RED;
		} else if (perMinute < 0.667f) {
			return RateLimitLevel.YELLOW;
		} else {
			return RateLimitLevel.NONE;
		}
	}
}
