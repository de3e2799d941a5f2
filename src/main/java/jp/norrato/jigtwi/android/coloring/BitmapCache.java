package jp.norrato.jigtwi.android.coloring;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Static map of preview bitmaps keyed by theme constant name, shared by the preview and select
 * activities.
 */
public final class BitmapCache {

	// name is a theme name like 'BLUE' or 'RED' or ...
	private static HashMap bitmaps = new HashMap();

	public static Bitmap getBitmap(String name) {
		// name is a theme name like 'BLUE' or 'RED' or ...
		if (bitmaps.containsKey(name)) {
			return (Bitmap) bitmaps.get(name);
		}
		return null;
	}

	public static void putBitmap(String name, Bitmap b) {
		// name is a theme name like 'BLUE' or 'RED' or ...
		bitmaps.put(name, b);
	}

	/**
	 * Recycles every stored bitmap and starts over with an empty map. Any view still showing one
	 * of these bitmaps must not draw it again.
	 */
	public static void recycleAll() {
		Iterator iter = bitmaps.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			Bitmap toRecycle = (Bitmap) bitmaps.get(name);
			toRecycle.recycle();
		}
		bitmaps = null;
		bitmaps = new HashMap();
	}

}
