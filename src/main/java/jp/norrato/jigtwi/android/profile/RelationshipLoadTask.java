/*
 * Loads the relationship between the signed-in account and the profile's user in the background,
 * then sets up the avatar. The background step fetches and caches the relationship only when the
 * user is known, no relationship is set yet, and the user is not the account itself. A Twitter
 * error is kept for the UI thread. onPostExecute either reports that error through the callback,
 * or shows the avatar from the cache, queues its download when missing, and redraws the dialog.
 */
package jp.norrato.jigtwi.android.profile;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadManager;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.Relationship;
import twitter4j.TwitterException;

/**
 * プロフィールのリレーションシップを読み込むタスク。
 */
final class RelationshipLoadTask extends AsyncTask {
    /** 親ダイアログ。 */
    final ProfileDialog profileOwner;

    /** フレンドシップ操作のコールバック。 */
    final TwitterErrorListener callback;

    /** エラー。 */
    TwitterException error;

    /**
     * コンストラクタ。
     * @param profileOwner 親ダイアログ
     * @param callback コールバック
     */
    RelationshipLoadTask(final ProfileDialog profileOwner, final TwitterErrorListener callback) {
        this.profileOwner = profileOwner;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return this.loadRelationship();
    }

    /**
     * フレンドシップを読み込む。
     * @return null
     */
    private Void loadRelationship() {
        // フレンドシップ情報取得中
        if (this.profileOwner.user != null
                && this.profileOwner.relationship == null) {
            // On the account's own profile no relationship call is made, and relationship stays
            // null.
            if (this.profileOwner.user.getId() != this.profileOwner.account.getId()) {
                try {
                    Relationship result =
                            this.profileOwner.account.getTwitter().showFriendship(
                                    this.profileOwner.account.getId(),
                                    this.profileOwner.user.getId());
                    // The dialog's relationship field is written from the background thread and
                    // also cached, so a later dialog for the same pair starts with it.
                    this.profileOwner.relationship = new ProfileRelationship(result);
                    ProfileCache.cacheRelationship(this.profileOwner.relationship);
                } catch (TwitterException e) {
                    this.error = e;
                    DebugLog.logException(e);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Object result) {
        // On a Twitter error the avatar setup and redraw are skipped here; onRelationshipError
        // redraws after setting its fallback relationship.
        if (this.error != null) {
            this.callback.onError(this.error);
        } else {
            final String url = this.profileOwner.user.getProfileImageURL().toString();
            final ImageView image = (ImageView) this.profileOwner.findViewById(R.id.icon);
            image.setTag(url);
            Bitmap bitmap = ImageCache.getImageCache(this.profileOwner.context, url);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                // The no-image placeholder shows until the queued download finishes and
                // ImageDownloadListener redraws.
                image.setImageResource(R.drawable.noimage);
            }
            if (bitmap == null) {
                // アイコンが未ダウンロードの場合
                try {
                    // The callback is stored on the dialog as well as handed to the download
                    // manager.
                    this.profileOwner.imageCallback = new ImageDownloadListener(this);
                    ImageDownloadManager.enqueueSource(this.profileOwner.getContext(),
                            this.profileOwner.imageCallback, url);
                } catch (Exception e) {
                    // If queueing the download throws, the error icon replaces the placeholder.
                    image.setImageResource(R.drawable.error_icon);
                }
            }
            // 画面を再表示
            this.profileOwner.refreshViews();
        }
    }
}
