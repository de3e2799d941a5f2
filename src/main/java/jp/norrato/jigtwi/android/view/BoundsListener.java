package jp.norrato.jigtwi.android.view;

/**
 * Listener for bounds changes
 */
public interface BoundsListener {
    /**
     * Gives the new width and height, then the old ones.
     */
    void onBoundsChanged(int width, int height, int oldWidth, int oldHeight);
}
