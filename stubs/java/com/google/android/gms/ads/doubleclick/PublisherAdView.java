/*
 * Stand-in for Google Mobile Ads' PublisherAdView (play-services-ads), which can't be had here. It
 * serves no ads: it is a grey box that shows the word "AD" once an ad is loaded.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PublisherAdView extends TextView {

    public PublisherAdView(final Context context) {
        this(context, null);
    }

    public PublisherAdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFCCCCCC);
        setTextColor(0xFF666666);
    }

    public void loadAd(final PublisherAdRequest request) {
        setText("AD");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setText("");
    }
}
