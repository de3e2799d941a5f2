package jp.norrato.jigtwi.android.view;

import android.widget.ListView;

import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * Saves the list's first visible row into the TabItem on stop and restores it on start.
 */
public final class ListScrollController implements ScrollPositionHandler {

    private TabItem positionSource;
    private ListView listView;

    /**
     * Constructor
     * 
     * @param positionSource The item that keeps the saved position
     * @param listView The list to scroll
     */
    public ListScrollController(TabItem positionSource, ListView listView) {
        this.positionSource = positionSource;
        this.listView = listView;
    }

    @Override
    public final void onStopPage() {
        // Save the position
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        DebugLog.verbose("firstVisiblePosition = " + firstVisiblePosition);
        positionSource.setPosition(firstVisiblePosition);
    }

    @Override
    public final void onStartPage() {
        int pos = positionSource.getPosition();
        DebugLog.verbose("firstVisiblePosition = " + pos);
        // -1 means no saved position, so the list is left where it is.
        if (pos != -1) {
            // For a TweetTimeline, position 0 restores to row 1 so the header row stays scrolled
            // out.
            if ((positionSource instanceof TweetTimeline) && (pos == 0)) {
                // When scrolled just on the header, hides the header
                listView.setSelection(1);
            } else {
                listView.setSelection(pos);
            }
        }
    }
}
