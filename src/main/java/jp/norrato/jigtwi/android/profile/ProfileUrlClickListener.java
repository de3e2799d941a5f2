/*
 * Opens the profile's URL with a VIEW intent, logging an OPEN_BROWSER event first. When no app
 * handles the intent, the exception is logged and nothing opens.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.DebugLog;

final class ProfileUrlClickListener implements View.OnClickListener {
    final TabProfile profile;
    final String url;

    ProfileUrlClickListener(TabProfile tabProfile, String url) {
        this.profile = tabProfile;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        Uri parse = Uri.parse(this.url);
        Intent intent = new Intent(Intent.ACTION_VIEW, parse);
        // Android requires NEW_TASK when startActivity is called from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityLifecycleHook.logEvent("OPEN_BROWSER");
        try {
            this.profile.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logException(e);
        }
    }
}
