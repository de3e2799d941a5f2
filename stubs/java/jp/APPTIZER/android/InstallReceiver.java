/*
 * Stand-in for the APPTIZER SDK's InstallReceiver, which can't be had here. It hands the
 * INSTALL_REFERRER broadcast's "referrer" extra to the galterix BaseAdManager, which keeps the
 * referrer and stores the _xuid and _xroute it carries.
 */
package jp.APPTIZER.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.galterix.android.BaseAdManager;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String referrer = intent.getStringExtra("referrer");
        final BaseAdManager baseAdManager = new AdManager(context).getBaseAdManager();
        baseAdManager.setRefferer(referrer);
        baseAdManager.updateConversion(referrer);
    }
}
