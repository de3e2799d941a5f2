/*
 * Implemented by objects that can be told to run onRefresh, which takes no arguments.
 */
package jp.norrato.jigtwi.android.view;

public interface Updatable {
    
    void onRefresh();
}
