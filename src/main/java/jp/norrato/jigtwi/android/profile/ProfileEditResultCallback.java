/*
 * Receives the result of a profile update. On success it saves the tab host state and rebuilds the
 * profile page. On failure it shows an error dialog, stored in the profile's shared alertDialog
 * field.
 */
package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.view.DialogFactory;

import twitter4j.TwitterException;

final class ProfileEditResultCallback implements ProfileEditCallback {
    final TabProfile profile;
    ProfileEditResultCallback(TabProfile profile) {
        this.profile = profile;
    }

    @Override
    public final void onProfileUpdated() {
        this.profile.tabHost.saveState();
        this.profile.onCreatePage();
    }

    @Override
    public final void onProfileUpdateFailed(TwitterException e) {
        TabProfile tabProfile = this.profile;
        String string = TabProfile.profileUpdateErrorMessage(tabProfile);
        // The URL note is appended only when the Twitter error carries the account-update URL
        // failure text.
        if (TwitterHelper.hasMessage(e, "Account update failed: Url")) {
            string = string + TabProfile.profileUrlErrorMessage(this.profile);
        }
        this.profile.alertDialog = DialogFactory.newErrorDialog(tabProfile.context, string, new UpdateErrorDismissListener(this));
        this.profile.alertDialog.show();
    }
}
