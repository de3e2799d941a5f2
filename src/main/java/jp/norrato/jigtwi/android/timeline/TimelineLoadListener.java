package jp.norrato.jigtwi.android.timeline;

/**
 * Receives the outcome of loading an older page with TimelineLoader.
 */
public interface TimelineLoadListener extends TimelineCallback2 {
}
