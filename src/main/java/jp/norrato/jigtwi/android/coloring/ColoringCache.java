/*
 * Holds theme artwork as a process-wide map from lowercased name to image bytes, filled by
 * ColoringZipLoader and read by ColoringAdapter. It also has helpers that resolve a drawable for
 * the current color scheme. The map exists only between the first putBytes and clearCache, and
 * isCacheLoaded reports exactly that.
 */
package jp.norrato.jigtwi.android.coloring;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import jp.norrato.jigtwi.android.AttrIds;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.util.DebugLog;

public final class ColoringCache {

	private static HashMap byteCache;

	public static Drawable loadDrawable(Context context, String name) {
		ColoringTheme theme = AppPreferences.getColorScheme();
		// Looks first for a downloaded file, e.g. scheme RED and name bg give
		// <filesDir>/coloring/5/red/bg.png.
		String dirPath = context.getFilesDir().getAbsolutePath() + "/coloring/5/";
		String filePath = dirPath + theme.name().toLowerCase() + "/" + name + ".png";
		if (new File(filePath).exists()) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(filePath);
				Drawable drawable = new BitmapDrawable(context.getResources(), fileInputStream);
				return drawable;
			} catch (Exception e) {
				DebugLog.logException(e);
			} finally {
				try {
                    fileInputStream.close();
                } catch (Exception e) {
                    //pass
                }
			}
		}

		// Without a usable file, falls back to the bundled drawable of the same name.
		int identifier = context.getResources().getIdentifier(name, "drawable", "jp.norrato.jigtwi.android");
		return context.getResources().getDrawable(identifier);
	}

	public static int getAttrResourceId(Context context, int attr) {
        // attr is an index into AttrIds.attrIdsE, not an attribute id; an unset entry gives 0.
        TypedArray typedArray = context.obtainStyledAttributes(AttrIds.attrIdsE);
        int resourceId = typedArray.getResourceId(attr, 0);
        typedArray.recycle();
        return resourceId;
	}

	public static void putBytes(String name, byte[] bytes) {
		if (byteCache == null) {
			byteCache = new HashMap();
		}
		byteCache.put(name.toLowerCase(), bytes);
	}

	public static byte[] getBytes(String name) {
		if (byteCache != null) {
			return (byte[]) byteCache.get(name.toLowerCase());
		}
		return null;
	}

	public static boolean isCacheLoaded() {
		return byteCache != null;
	}

	public static void clearCache() {
		if (byteCache != null) {
			byteCache.clear();
		}
		// Set to null rather than left empty, so isCacheLoaded turns false and the next zip load
		// downloads again.
		byteCache = null;
	}

}
