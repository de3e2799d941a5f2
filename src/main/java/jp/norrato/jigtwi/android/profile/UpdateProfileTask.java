/*
 * Sends the edits from a ProfileEditDialog to Twitter off the UI thread and reports the outcome
 * through the dialog's callback. A new icon, when present, is uploaded before the text fields, so
 * a failed upload skips the profile update entirely.
 */
package jp.norrato.jigtwi.android.profile;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

import jp.norrato.jigtwi.android.twitter.Account;

/**
 * プロフィール更新処理。
 */
final class UpdateProfileTask extends AsyncTask<Void, Void, User> {
    final ProfileEditDialog dialog;
    /** 例外。エラーが発生した場合はnullにならない。 */
    private TwitterException error;

    UpdateProfileTask(ProfileEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected User doInBackground(Void... params) {
        return updateProfileInBackground();
    }

    @Override
    protected void onPostExecute(User result) {
        dialog.progressDialog.dismiss();
        // On failure with a callback set, the method returns before dialog.dismiss(), keeping the
        // edit dialog open with its input. Success, or any outcome without a callback, closes the
        // dialog.
        if (result != null) {
            // プロフィール情報の変更に成功した。
            if (dialog.callback != null) {
                dialog.callback.onProfileUpdated();
            }
        } else {
            // 失敗した。
            if (dialog.callback != null) {
                dialog.callback.onProfileUpdateFailed(error);
                return;
            }
        }
        dialog.dismiss();
    }

    /**
     * プロフィール更新処理（バックグランド）。
     * @return プロフィール情報。エラーが発生した場合はnull。
     */
    private User updateProfileInBackground() {
        Account userUpdate = dialog.buildUser();
        Twitter twitter = dialog.user.getTwitter();
        try {
            // アイコンを変更する場合。
            if (dialog.imageBytes != null) {
                ByteArrayInputStream in = new ByteArrayInputStream(dialog.imageBytes);
                twitter.updateProfileImage(in);
            }

            // プロフィール情報を更新する。
            String webUrl = ProfileEditDialog.addHttpPrefix(userUpdate.getUrlString());
            return twitter.updateProfile(userUpdate.getName(), webUrl, userUpdate.getLocation(), userUpdate.getDescription());
        } catch (TwitterException e) {
            error = e;
        }
        return null;
    }
}
