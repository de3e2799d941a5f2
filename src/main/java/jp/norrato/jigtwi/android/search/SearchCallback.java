/*
 * Callback with a single notification, fired by SearchTab when its stop() runs.
 */
package jp.norrato.jigtwi.android.search;

public interface SearchCallback {
    void onSelect();
}
