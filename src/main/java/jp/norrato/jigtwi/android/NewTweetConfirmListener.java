/*
 * Click handler for the confirmation shown before a new tweet: YES registers the tweet dialog with
 * the activity and shows it, and any button then dismisses the activity's confirmDialog. Buttons
 * are told apart by their tag, compared with DialogButton.YES as a string.
 */
package jp.norrato.jigtwi.android;

import android.view.View;

import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.view.DialogButton;

final class NewTweetConfirmListener implements View.OnClickListener {
    final TabViewActivity activity;
    final TweetSendingDialog dialog;

    NewTweetConfirmListener(TabViewActivity tabViewActivity, TweetSendingDialog tweetSendingDialog) {
        this.activity = tabViewActivity;
        this.dialog = tweetSendingDialog;
    }

    @Override
    public final void onClick(View view) {
        if (view.getTag().equals(DialogButton.YES.toString())) {
            this.activity.setDialog(this.dialog);
            this.dialog.show();
        }
        this.activity.confirmDialog.dismiss();
    }
}
