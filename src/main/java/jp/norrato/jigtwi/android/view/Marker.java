package jp.norrato.jigtwi.android.view;

/**
 * A marker interface.
 */
public interface Marker {
}
