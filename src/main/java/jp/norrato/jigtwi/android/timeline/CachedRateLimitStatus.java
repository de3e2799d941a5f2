/*
 * Keeps a copy of a twitter4j RateLimitStatus so its numbers can be read later, and treats the
 * quota as full again once the stored reset time has passed. getRemaining and getMinutesLeft both
 * work from getSecondsLeft, which compares the stored reset epoch second with the current clock.
 */
package jp.norrato.jigtwi.android.timeline;

import twitter4j.RateLimitStatus;

public final class CachedRateLimitStatus implements RateLimitStatus {

	private int remaining;
	private int limit;
	private int resetTimeInSeconds;
	private int secondsUntilReset;

	public CachedRateLimitStatus(RateLimitStatus status) {
		remaining = status.getRemaining();
		limit = status.getLimit();
		resetTimeInSeconds = status.getResetTimeInSeconds();
		secondsUntilReset = status.getSecondsUntilReset();
	}

	@Override
	public int getRemaining() {
		final int left = getSecondsLeft();
		if (left <= 0) {
			return limit;
		} else {
			return remaining;
		}
	}

	@Override
	public int getLimit() {
		return limit;
	}

	@Override
	public int getResetTimeInSeconds() {
		return resetTimeInSeconds;
	}

	@Override
	public int getSecondsUntilReset() {
		return secondsUntilReset;
	}

	public int getSecondsLeft() {
		return (int) (getResetTimeInSeconds() - System.currentTimeMillis() / 1000);
	}

	/**
	 * Past the reset time 899 seconds is assumed, which gives 899/60+1 = 15 minutes. A larger
	 * result is capped at 15, so 1000 seconds left, giving 17, is returned as 15.
	 */
	public int getMinutesLeft() {
		int left = getSecondsLeft();
		if (left <= 0) {
			left = 899;
		}
		final int minutes = left / 60 + 1;
		if (minutes > 15) {
			return 15;
		} else {
			return minutes;
		}
	}

}
