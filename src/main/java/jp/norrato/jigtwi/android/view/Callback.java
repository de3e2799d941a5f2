package jp.norrato.jigtwi.android.view;

/**
 * Simple callback interface
 */
public interface Callback {
    /**
     * Called when a link action has finished its work.
     */
    void onDone();
}
