/*
 * A ConcurrentHashMap whose overrides turn null keys and values into no-ops instead of the
 * exceptions ConcurrentHashMap throws. Lookups report null or false, and writes, removals and
 * replacements with any null argument change nothing and return null or false. All other map
 * behavior, including thread safety, is inherited unchanged.
 */
package jp.norrato.jigtwi.android.util;

import java.util.concurrent.ConcurrentHashMap;

public final class KeyedCache extends ConcurrentHashMap<Object, Object> {

	@Override
	public final Object get(final Object key) {
		if (key == null) return null;
		return super.get(key);
	}

	@Override
	public final boolean containsKey(final Object key) {
		if (key == null) return false;
		return super.containsKey(key);
	}
	
	@Override
	public final boolean containsValue(final Object value) {
		if (value == null) return false;
		return super.containsValue(value);
	}
	
	@Override
	public final boolean contains(final Object value) {
		if (value == null) return false;
		return super.contains(value);
	}
	
	@Override
	public final Object put(final Object key, final Object value) {
		// A null return can mean either a rejected null argument or that no earlier mapping
		// existed, and callers cannot tell the two apart.
		if (key == null) return null;
		if (value == null) return null;
		return super.put(key, value);
	}
	
	@Override
	public final Object putIfAbsent(final Object key, final Object value) {
		if (key == null) return null;
		if (value == null) return null;
		return super.putIfAbsent(key, value);
	}
	
	@Override
	public final Object remove(final Object key) {
		if (key == null) return null;
		return super.remove(key);
	}
	
	@Override
	public final boolean remove(final Object key, final Object value) {
		if (key == null) return false;
		if (value == null) return false;
		return super.remove(key, value);
	}
	
	@Override
	public final boolean replace(final Object key, final Object oldValue, final Object newValue) {
		// All three arguments must be non-null for the replace to reach the map.
		if (key == null) return false;
		if (oldValue == null) return false;
		if (newValue == null) return false;
		return super.replace(key, oldValue, newValue);
	}

	@Override
	public final Object replace(final Object key, final Object value) {
		if (key == null) return null;
		if (value == null) return null;
		return super.replace(key, value);
	}
}
