/*
 * Follows a fixed screen name from the current account while a cancellable progress dialog is
 * shown, then reports the outcome in an OK dialog. onPreExecute shows the progress dialog, and
 * doInBackground calls createFriendship and keeps any exception in error. onPostExecute dismisses
 * the progress dialog and picks the done or fail message. Completion is signalled through
 * activity.tabLoader.onComplete, either from a click or cancel on the OK dialog or from cancelling
 * the progress dialog.
 */
package jp.norrato.jigtwi.android;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

import twitter4j.Twitter;
import twitter4j.User;

final class FollowTask extends AsyncTask<Void, Void, User> {
    /**
     * Set only when createFriendship throws, so onPostExecute can tell an interruption apart from
     * an ordinary failure.
     */
    private Exception error;
    final TabViewActivity activity;
    private ProgressDialog2 progressDialog;

    FollowTask(TabViewActivity activity) {
        this.activity = activity;
    }

    @Override // android.os.AsyncTask
    protected final User doInBackground(Void... params) {
        Twitter twitter = this.activity.currentAccount.getTwitter();
        try {
            return twitter.createFriendship("example_account");
        } catch (Exception e) {
            DebugLog.logException(e);
            this.error = e;
            return null;
        }
    }

    @Override // android.os.AsyncTask
    protected final void onPostExecute(User user) {
        User user2 = user;
        this.progressDialog.dismiss();
        // The result dialog is skipped only when there is no user and the stored error is an
        // InterruptedException. For example, a failure with any other exception still leaves user
        // null and shows the fail message.
        if (user2 != null || this.error == null || !(this.error instanceof InterruptedException)) {
            // A null user means the request failed, so the fail string is used; otherwise the done
            // string is used. Both are formatted with the screen name.
            String message = user2 == null ? this.activity.getResources().getString(R.string.tabview_follow_jigtwi_fail, "example_account") : this.activity.getResources().getString(R.string.tabview_follow_jigtwi_done, "example_account");
            String title = this.activity.getResources().getString(R.string.dialog_title_confirm);
            AppDialog ad = DialogFactory.newOkDialog(this.activity, title, message, new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    FollowTask.this.activity.tabLoader.onComplete();
                }
            });
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    FollowTask.this.activity.tabLoader.onComplete();
                }
            });
            ad.show();
        }
    }

    @Override // android.os.AsyncTask
    public final void onPreExecute() {
        String progressMessage = this.activity.getResources().getString(R.string.progress_follow_jigtwi);
        this.progressDialog = new ProgressDialog2(this.activity, progressMessage);
        this.progressDialog.show();
        // Cancelling the progress dialog interrupts the task and resumes loading at once, without
        // waiting for a result dialog.
        this.progressDialog.setCancelable(true);
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                FollowTask.this.cancel(true);
                FollowTask.this.activity.tabLoader.onComplete();
            }
        });
    }
}
