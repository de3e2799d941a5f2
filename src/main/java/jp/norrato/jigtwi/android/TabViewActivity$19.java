package jp.norrato.jigtwi.android;

/**
 * Posted task that refreshes the activity's dummy views.
 */
final class TabViewActivity$19 implements Runnable {
    final TabViewActivity activity;

    TabViewActivity$19(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void run() {
        this.activity.updateDummyViews();
    }
}
