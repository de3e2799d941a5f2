/*
 * A one-method hook whose onComplete signals that a step has finished.
 */
package jp.norrato.jigtwi.android;

public interface Callback {
    void onComplete();
}
