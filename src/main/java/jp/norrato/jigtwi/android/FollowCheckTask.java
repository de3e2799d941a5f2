/*
 * Checks in the background whether the current account follows a fixed screen name and, if it does
 * not, asks the user whether to follow it. doInBackground asks the account's Twitter client for
 * the friendship. onPostExecute then runs on the UI thread and either shows a confirm dialog or
 * returns control through activity.tabLoader.onComplete. Answering yes starts FollowTask, which
 * then makes the completion call itself.
 */
package jp.norrato.jigtwi.android;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/** Offers to follow the app's account when the current user does not follow it yet. */
final class FollowCheckTask extends AsyncTask<Void, Void, Relationship> {
    final TabViewActivity activity;

    FollowCheckTask(TabViewActivity activity) {
        this.activity = activity;
    }

    @Override // android.os.AsyncTask
    protected final Relationship doInBackground(Void... params) {
        Twitter twitter = this.activity.currentAccount.getTwitter();
        try {
            return twitter.showFriendship(this.activity.currentAccount.getScreenName(), "example_account");
        } catch (TwitterException e) {
            DebugLog.logException(e);
            // A null result makes onPostExecute skip the prompt and go straight to onComplete.
            return null;
        }
    }

    @Override // android.os.AsyncTask
    protected final void onPostExecute(Relationship relationship) {
        Relationship relationship2 = relationship;
        // The prompt appears only for a known relationship in which the source does not follow the
        // target. A failed lookup or an existing follow falls through to onComplete at the end.
        if (relationship2 != null && !relationship2.isSourceFollowingTarget()) {
            String message = this.activity.getResources().getString(R.string.tabview_follow_jigtwi_confirm, "example_account");
            if (!this.activity.isFinishing()) {
                AppDialog ad = DialogFactory.newConfirmDialog(this.activity, message, new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The tapped button's tag is compared with the string form of
                        // DialogButton.YES. Any other button, and cancelling the dialog below,
                        // resume loading instead.
                        if (v.getTag().equals(DialogButton.YES.toString())) {
                            new FollowTask(FollowCheckTask.this.activity).execute(new Void[0]);
                        } else {
                            FollowCheckTask.this.activity.tabLoader.onComplete();
                        }
                    }
                });
                ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        FollowCheckTask.this.activity.tabLoader.onComplete();
                    }
                });
                ad.show();
                return;
            }
            return;
        }
        this.activity.tabLoader.onComplete();
    }
}
