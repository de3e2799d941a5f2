package jp.norrato.jigtwi.android.timeline;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import twitter4j.User;

/**
 * Holds one shared TimelineUser per user id, so an update reaches every element that references
 * it.
 */
public final class UserCache {

	/**
	 * Null until reset is called. While it is null, canonicalize returns its argument and
	 * updateCached does nothing.
	 */
	private static WeakHashMap cache;

	public static void reset() {
		if (cache != null) cache.clear();
		cache = new WeakHashMap();
	}

	public static void release() {
		if (cache != null) {
			cache.clear();
			cache = null;
		}
	}

	/**
	 * @return cacheにあるuserがあるならそれ、無ければそのまま
	 */
	public static TimelineUser canonicalize(TimelineUser user) {
		if (cache == null) {
			return user;
		}
		synchronized (cache) {
			// The entry's referent may already have been collected, in which case the new user
			// replaces it.
			WeakReference<TimelineUser> ref = (WeakReference<TimelineUser>)cache.get(user.getId());
			TimelineUser cachedUser = null;
			if (ref != null) {
				cachedUser = ref.get();
			}
			if (cachedUser != null) {
				cachedUser.updateFrom(user);
				return cachedUser;
			} else {
				cache.put(user.getUserId(), new WeakReference<TimelineUser>(user));
				return user;
			}
		}
	}

	public static void updateCached(User user) {
		if (cache == null) {
			return;
		}
		synchronized (cache) {
			WeakReference<TimelineUser> ref = (WeakReference<TimelineUser>)cache.get(user.getId());
			if (ref != null) {
				TimelineUser cachedUser = ref.get();
				if (cachedUser != null) cachedUser.updateFrom(user);
			}
		}
	}

}
