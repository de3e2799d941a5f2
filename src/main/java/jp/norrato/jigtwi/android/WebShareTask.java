package jp.norrato.jigtwi.android;

import android.content.Context;
import android.os.AsyncTask;

import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.compose.TweetType;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.ShareIntentUtil;

/**
 * Fetches a page title off the main thread, then opens a SHARE tweet dialog prefilled with it.
 */
final class WebShareTask extends AsyncTask {
    final TabViewActivity activity;
    final String text;
    final Context context;
    final TabViewHost host;

    WebShareTask(TabViewActivity tabViewActivity, String str, Context context, TabViewHost tabViewHost) {
        this.activity = tabViewActivity;
        this.text = str;
        this.context = context;
        this.host = tabViewHost;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        // The first parameter is the page URL; execute needs at least one String.
        return ShareIntentUtil.fetchPageTitle(((String[]) objArr)[0]);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        String str = (String) obj;
        // Titles over 50 characters are cut to 50 plus "..": a 60-character title becomes 52
        // characters.
        if (str != null && str.length() > 50) {
            str = str.substring(0, 50) + "..";
        }
        // The text always starts with a space; without a title it is just " " + text.
        String str2 = str != null ? " " + str + " - " + this.text : " " + this.text;
        Context context = this.context;
        TabViewHost host = this.host;
        Account account = this.activity.currentAccount;
        TweetType tweetType = TweetType.SHARE;
        TweetSendingDialog tweetSendingDialog = new TweetSendingDialog(context, host, account, str2, tweetType);
        this.activity.setDialog(tweetSendingDialog);
        tweetSendingDialog.show();
    }
}
