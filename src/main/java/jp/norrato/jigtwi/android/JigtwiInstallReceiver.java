/*
 * Passes each received broadcast to an InstallReceiver held by this receiver instance.
 */
package jp.norrato.jigtwi.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.APPTIZER.android.InstallReceiver;
import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * 受信したブロードキャストを InstallReceiver に渡すレシーバ
 */
public class JigtwiInstallReceiver extends BroadcastReceiver {

    private InstallReceiver installReceiver;
    {
        installReceiver = new InstallReceiver();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            installReceiver.onReceive(context, intent);
        } catch (Exception e) {
            // Any Exception from InstallReceiver is logged here rather than propagated out of
            // onReceive.
            DebugLog.logException(e);
        }
    }
}
