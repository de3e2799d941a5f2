/*
 * Receives the success flag of a background load, such as ColoringZipLoader's.
 */
package jp.norrato.jigtwi.android.coloring;

public interface BooleanCallback {

	public void onResult(boolean result);
}
