/*
 * Runnable that refreshes the profile and lists tabs for the current account when more than six
 * hours have passed since the last refresh, then records the time and saves it through
 * updateIfStored. It holds the activity's lock throughout, and any exception is swallowed.
 */
package jp.norrato.jigtwi.android;

final class ProfileListsRefresher implements Runnable {
    final TabViewActivity activity;

    ProfileListsRefresher(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void run() {
        synchronized (this.activity) {
            try {
                if (this.activity.currentAccount != null) {
                    // refresh at most every six hours
                    if (this.activity.currentAccount.getUpdateProfileListsTime() + 21600000L < System.currentTimeMillis()) {
                        this.activity.refreshProfileTab();
                        this.activity.refreshListsTab();
                        // The time is stamped only after both refreshes return, so a failure in
                        // either one leaves it unchanged and the next run tries again.
                        this.activity.currentAccount.setUpdateProfileListsTime(System.currentTimeMillis());
                        this.activity.currentAccount.updateIfStored(this.activity.getApplicationContext());
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
