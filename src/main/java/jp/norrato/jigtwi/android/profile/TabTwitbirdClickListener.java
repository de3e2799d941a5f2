package jp.norrato.jigtwi.android.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * Opens the mobile web profile for the screen name in another app. The name is appended as it is.
 * A missing handler is logged, not thrown.
 */
final class TabTwitbirdClickListener implements View.OnClickListener {
    final TabProfile profile;
    final String screenName;

    TabTwitbirdClickListener(TabProfile tabProfile, String screenName) {
        this.profile = tabProfile;
        this.screenName = screenName;
    }

    @Override
    public final void onClick(View view) {
        String uriStr = "https://mobile.twitter.com/" + this.screenName;
        final Intent twitbirdUi =
            new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
        try {
            profile.getContext().startActivity(twitbirdUi);
        } catch (ActivityNotFoundException e) {
            DebugLog.logException( e );
        }
    }
}
