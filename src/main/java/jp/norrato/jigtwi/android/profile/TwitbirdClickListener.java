/*
 * Opens the user's profile on the mobile web site through an ACTION_VIEW intent built from the
 * screen name. When no app can handle the intent, the exception is only logged and nothing else
 * happens.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * Twitbirdクリック。
 */
final class TwitbirdClickListener implements View.OnClickListener {
    /** ダイアログ。 */
    final ProfileDialog dialog;

    /**
     * コンストラクタ。
     * @param dialog プロフィールダイアログ
     */
    TwitbirdClickListener(final ProfileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The screen name is appended as the last path segment; for example "example_user" becomes
        // the final segment of the address.
        String twitbirdUrl = "https://mobile.twitter.com/" + this.dialog.user.getScreenName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitbirdUrl));
        try {
            this.dialog.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logException(e);
        }
    }
}
