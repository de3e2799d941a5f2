/*
 * AsyncTask that fetches a page title in the background from the first String in params, then
 * opens a SHARE tweet dialog for the current account with that title and the text. The caller must
 * pass a String array, since doInBackground casts params to String[].
 */
package jp.norrato.jigtwi.android;

import android.content.Context;
import android.os.AsyncTask;

import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.compose.TweetType;
import jp.norrato.jigtwi.android.util.ShareIntentUtil;

final class WebShareTask extends AsyncTask {
    final TabViewActivity activity;
    final String text;
    final Context context;
    final TabViewHost host;

    WebShareTask(TabViewActivity tabViewActivity, String text, Context context, TabViewHost tabViewHost) {
        this.activity = tabViewActivity;
        this.text = text;
        this.context = context;
        this.host = tabViewHost;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return ShareIntentUtil.fetchPageTitle(((String[]) params)[0]);
    }

    @Override
    protected final void onPostExecute(Object result) {
        String title = (String) result;
        // Titles over 50 characters are cut to their first 50 plus two dots, so a 60 character
        // title becomes 52 characters long.
        if (title != null && title.length() > 50) {
            title = title.substring(0, 50) + "..";
        }
        // Both forms start with a space: title T and text X give " T - X", and a null title gives
        // " X".
        String shareText = title != null ? " " + title + " - " + this.text : " " + this.text;
        TweetSendingDialog tweetSendingDialog = new TweetSendingDialog(this.context, this.host, this.activity.currentAccount, shareText, TweetType.SHARE);
        this.activity.setDialog(tweetSendingDialog);
        tweetSendingDialog.show();
    }
}
