package jp.norrato.jigtwi.android.view;

/**
 * Listener for bounds changes
 */
public interface BoundsListener {
    /**
     * Gives width and height, not right and bottom edges.
     */
    void onBoundsChanged(int left, int top, int width, int height);
}
