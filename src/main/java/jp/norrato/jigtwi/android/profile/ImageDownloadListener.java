/*
 * Redraws the profile dialog once the avatar download queued by RelationshipLoadTask finishes, so
 * the cached bitmap replaces the placeholder.
 */
package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;

/**
 * 画像ダウンロードリスナ。
 */
final class ImageDownloadListener implements ImageLoadCallback {
    /**
     * リレーションシップ情報取得タスク。
     */
    final RelationshipLoadTask task;

    /**
     * コンストラクタ。
     * @param task タスク
     */
    ImageDownloadListener(final RelationshipLoadTask task) {
        this.task = task;
    }

    @Override
    public void onImageLoaded() {
        // 最後に再表示
        this.task.profileOwner.refreshViews();
    }
}
