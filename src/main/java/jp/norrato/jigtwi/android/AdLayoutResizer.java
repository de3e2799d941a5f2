/*
 * Runnable that sets the ad layout to the full parent width and to the adview_height dimension's
 * height, converted to pixels for the current display.
 */
package jp.norrato.jigtwi.android;

import android.widget.LinearLayout;

final class AdLayoutResizer implements Runnable {
    final TabViewActivity activity;
    final LinearLayout adLayout;

    AdLayoutResizer(TabViewActivity tabViewActivity, LinearLayout linearLayout) {
        this.activity = tabViewActivity;
        this.adLayout = linearLayout;
    }

    @Override
    public final void run() {
        int dimensionPixelSize = this.activity.getResources().getDimensionPixelSize(R.dimen.adview_height);
        // These new params replace the layout's existing ones, so any weight or margins it had
        // before are not kept.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensionPixelSize);
        this.adLayout.setLayoutParams(layoutParams);
    }
}
