package jp.norrato.jigtwi.android;

/**
 * On completion, shows the new-tweet guide only when showGuide is true.
 */
final class NewTweetGuideCallback implements Callback {
    final TabViewActivity activity;
    final boolean showGuide;

    NewTweetGuideCallback(TabViewActivity tabViewActivity, boolean showGuide) {
        this.activity = tabViewActivity;
        this.showGuide = showGuide;
    }

    @Override
    public final void onComplete() {
        if (this.showGuide) {
            this.activity.showNewTweetGuide();
        }
    }
}
