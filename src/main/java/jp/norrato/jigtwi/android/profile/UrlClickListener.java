package jp.norrato.jigtwi.android.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * URLクリック。
 */
final class UrlClickListener implements View.OnClickListener {
    /** ダイアログ。 */
    final ProfileDialog dialog;

    /** URL。 */
    final String url;

    /**
     * コンストラクタ。
     * @param dialog プロフィールダイアログ
     * @param url URL
     */
    UrlClickListener(final ProfileDialog dialog, final String url) {
        this.dialog = dialog;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        if (this.url.startsWith("http://") || this.url.startsWith("https://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
            // The event is logged even when no activity then handles the intent.
            ActivityLifecycleHook.logEvent("OPEN_BROWSER");
            try {
                this.dialog.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DebugLog.logException(e);
            }
        }
    }
}
