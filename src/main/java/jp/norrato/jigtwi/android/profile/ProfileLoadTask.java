/*
 * Reloads a TabProfile's user in the background and refreshes the tab with the result. fetchUser
 * looks the user up by the tab's id, copies the result into the tab's Account, overrides the
 * background color from the account's preferences, stores the account and updates UserCache.
 * onPostExecute then restores the tab host state. Only on success does it clear the old icon from
 * ImageCache, rebuild the content, update the title when the profile tab is current, and reload
 * the icon.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import jp.norrato.jigtwi.android.TabType;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.timeline.UserCache;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.User;

final class ProfileLoadTask extends AsyncTask<Void, Void, User> {
    ProfileLoadTask(TabProfile tab) {
        this.tab = tab;
    }

    final TabProfile tab;

	@Override
    protected User doInBackground(Void... arg0) {
        return fetchUser();
    }

    @Override
    protected void onPostExecute(User user) {

        // Runs before the null check, so the tab host state is restored even when the reload
        // failed.
        tab.tabHost.restoreState();

        // 更新に失敗した。
        if (user == null) {
            return;
        }

        // アイコンのキャッシュをクリアする。
        ImageCache.clearCache(tab.getAccount().getProfileImageUrl());

        // 変更後のprofileを表示する。
        tab.setupContent();

        // タイトルバーの設定を更新する。
        if (((TabViewActivity)tab.context).getCurrentTabIndex() == TabType.PROFILE.ordinal()) {
            ((TabViewActivity)tab.context).showTitleMessage(TabProfile.refreshedMessage(tab));
        }

        // アイコンを再設定する。
        tab.loadImage();
    }

    private User fetchUser() {
        Twitter twitter = tab.getTwitter();
        if (twitter == null) {
            return null;
        }

        try {
            User user = twitter.showUser(tab.tabInfo.getId2());
            if (user == null) {
                return user;    // nullを返す。
            }

            // タブに保持している情報を更新する。
            Account acc = tab.getAccount();
            if (acc == null) {
                return null;
            }
            acc.copyFrom(user);

            // 背景色も色設定の値を使う。
            SharedPreferences prefs = acc.getPreferences(tab.context);
            String bgcolor = prefs.getString("bgcolor", null);
            // A missing or empty saved color keeps the value copied from the fetched user.
            if (bgcolor != null && bgcolor.length() > 0) {
                acc.setProfileBackgroundColor(bgcolor);
            }

            acc.updateIfStored(tab.context);

            // ユーザキャッシュを更新する。
            UserCache.updateCached(user);
            return user;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return null;
    }

}
