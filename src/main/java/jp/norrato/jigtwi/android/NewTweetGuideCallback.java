package jp.norrato.jigtwi.android;

/**
 * On completion, shows the new-tweet guide only when flag is true.
 */
final class NewTweetGuideCallback implements Callback {
    final TabViewActivity activity;
    final boolean flag;

    NewTweetGuideCallback(TabViewActivity tabViewActivity, boolean z) {
        this.activity = tabViewActivity;
        this.flag = z;
    }

    @Override
    public final void onComplete() {
        if (this.flag) {
            this.activity.showNewTweetGuide();
        }
    }
}
