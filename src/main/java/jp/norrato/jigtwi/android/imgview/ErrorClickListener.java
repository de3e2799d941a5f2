/*
 * Handles the error dialog shown when a downloaded image cannot be displayed: YES opens the
 * fallback URL with an ACTION_VIEW intent and leaves both dialogs open, while NO closes the error
 * dialog and the progress dialog.
 */
package jp.norrato.jigtwi.android.imgview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.DialogButton;

final class ErrorClickListener implements View.OnClickListener {
    final ProgressImageDialog owner;

    ErrorClickListener(ProgressImageDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        if (view.getTag().equals(DialogButton.YES.toString())) {
            // エラーが出たら、インテントでブラウザを起動
            Uri uri = Uri.parse(owner.fallbackUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ActivityLifecycleHook.logEvent("OPEN_BROWSER");

            try {
                owner.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no app can handle the URL, the failure is only logged and both dialogs stay
                // as they are.
                DebugLog.logException(e);
            }

        } else if (view.getTag().equals(DialogButton.NO.toString())) {
            //キャンセルが選ばれたら確認ダイアログを消して、自分も消える
            owner.errorDialog.dismiss();
            owner.dismiss();
        }
    }
}
