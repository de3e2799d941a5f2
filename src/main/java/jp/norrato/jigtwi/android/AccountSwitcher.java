/*
 * Runnable that moves the activity to a neighbouring account: offset is added to the stored
 * current account index, wrapping at either end, and the screen is then rebuilt for the new
 * account. It stops the old home timeline refreshing, stores the new index, loads that account's
 * settings and theme, rebuilds the tab stacks, restores the account's last tab, reloads, flushes
 * the new home timeline and finally dismisses the optional progress dialog. While the account list
 * or the pager adapter is null, it does nothing, and the dialog is not dismissed either.
 */
package jp.norrato.jigtwi.android;

import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.profile.ProfileCache;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

final class AccountSwitcher implements Runnable {
    final TabViewActivity activity;
    final int offset;
    final ProgressDialog2 dialog;

    AccountSwitcher(TabViewActivity tabViewActivity, int offset, ProgressDialog2 progressDialog2) {
        this.activity = tabViewActivity;
        this.offset = offset;
        this.dialog = progressDialog2;
    }

    @Override
    public final void run() {
        if (this.activity.accounts != null && this.activity.pagerAdapter != null) {
            // With one account there is nothing to switch to, so the add-account toast shows.
            if (this.activity.accounts.size() == 1) {
                this.activity.showAddAccountToast();
                return;
            }
            // Looked up while the old account is still current, so it is the old account's home
            // timeline that stops refreshing.
            TweetTimeline tweetTimeline = (TweetTimeline) this.activity.getTab(this.activity.currentAccount.getId(), TabType.HOME);
            if (tweetTimeline != null) {
                tweetTimeline.stopRefreshing();
            }
            // Wraps once to the opposite end: with three accounts, index 2 plus offset 1 gives 3,
            // which becomes 0, and index 0 plus offset -1 gives -1, which becomes 2.
            int currentAccountIndex = Account.getCurrentAccountIndex() + this.offset;
            if (currentAccountIndex < 0) {
                currentAccountIndex = this.activity.accounts.size() - 1;
            } else if (currentAccountIndex >= this.activity.accounts.size()) {
                currentAccountIndex = 0;
            }
            Account.setCurrentAccountIndex(currentAccountIndex);
            // Read back through getCurrentAccountIndex, so currentAccount matches the index just
            // stored.
            this.activity.currentAccount = (Account) this.activity.accounts.get(Account.getCurrentAccountIndex());
            this.activity.scheduleBannerRefresh();
            AppPreferences.loadSettings(this.activity.getApplicationContext(), false, Long.toString(this.activity.currentAccount.getId()));
            // The result is kept so that resetAllTabs below runs only when applyThemeIfChanged
            // returned false.
            boolean applyThemeIfChanged = this.activity.applyThemeIfChanged();
            Account.saveCurrentAccountIndex(this.activity.getApplicationContext());
            ProfileCache.clearAll();
            this.activity.registerForContextMenu(this.activity.pager);
            this.activity.initTabStacks();
            if (!applyThemeIfChanged) {
                this.activity.resetAllTabs();
            }
            this.activity.updateDummyViews();
            this.activity.pauseAllTabs();
            // The stored position is used both as a TabType ordinal and as the tab index, so it
            // must be below TabType.values().length.
            int latestTabPosition = this.activity.currentAccount.getLatestTabPosition();
            this.activity.changeTab(TabType.values()[latestTabPosition]);
            this.activity.selectTab(latestTabPosition);
            this.activity.reload();
            this.activity.refreshTabFrames();
            // Looked up again, now with the new account's id.
            TweetTimeline tweetTimeline2 = (TweetTimeline) this.activity.getTab(this.activity.currentAccount.getId(), TabType.HOME);
            if (tweetTimeline2 != null) {
                tweetTimeline2.flush();
            }
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            this.activity.showAccountChangedToast();
        }
    }
}
