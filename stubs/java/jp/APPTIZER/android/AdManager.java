/*
 * Stand-in for the APPTIZER SDK's AdManager, which can't be had here. It only holds the galterix
 * BaseAdManager (the SDK part the app's source carries) for a Context.
 */
package jp.APPTIZER.android;

import android.content.Context;

import jp.co.galterix.android.BaseAdManager;

public class AdManager {
    private final BaseAdManager baseAdManager;

    public AdManager(final Context context) {
        baseAdManager = new BaseAdManager(context);
    }

    public BaseAdManager getBaseAdManager() {
        return baseAdManager;
    }
}
