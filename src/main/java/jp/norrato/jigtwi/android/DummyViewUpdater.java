/*
 * Wraps the activity's updateDummyViews call in a Runnable.
 */
package jp.norrato.jigtwi.android;

final class DummyViewUpdater implements Runnable {
    final TabViewActivity activity;

    DummyViewUpdater(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void run() {
        this.activity.updateDummyViews();
    }
}
