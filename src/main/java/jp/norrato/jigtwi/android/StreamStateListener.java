package jp.norrato.jigtwi.android;

import jp.norrato.jigtwi.android.timeline.ConnectionState;

/**
 * Shown the state of the user stream, for the stream icon.
 */
public interface StreamStateListener {
    void setTimelineAdapter(ConnectionState state);
}
