package jp.norrato.jigtwi.android.view;

/**
 * Simple interface to handle timeline scrolling.
 */
public interface ScrollPositionHandler {

    /**
     * When starting page, call the method to return saved position.
     */
    void onStartPage();

    /**
     * When stopping page, call the method to save the scroll position.
     */
    void onStopPage();
}
