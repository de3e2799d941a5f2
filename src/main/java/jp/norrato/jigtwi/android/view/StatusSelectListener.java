/*
 * Notified with the TweetText item that was selected.
 */
package jp.norrato.jigtwi.android.view;

import jp.norrato.jigtwi.android.timeline.TweetText;

public interface StatusSelectListener {

    void onStatusSelected(TweetText item);
}
