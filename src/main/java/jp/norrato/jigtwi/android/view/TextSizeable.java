package jp.norrato.jigtwi.android.view;

/**
 * To change text sizes
 */
public interface TextSizeable {

    /**
     * Mirrors the parameters of TextView.setTextSize(int unit, float size).
     */
    void setTextSize(int unit, float size);
}
