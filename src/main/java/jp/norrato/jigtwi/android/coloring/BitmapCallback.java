/*
 * Receives a loaded bitmap when loading ends; the bitmap may be null.
 */
package jp.norrato.jigtwi.android.coloring;

import android.graphics.Bitmap;

public interface BitmapCallback {

	public void onBitmapLoaded(Bitmap result);
}
