/*
 * Opens the user's avatar at a larger size when the profile icon is tapped. It removes the last
 * "_normal" marker from the icon URL and shows the resulting address in a progress image dialog,
 * using the profile dialog's account and tab host.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;

import jp.norrato.jigtwi.android.imgview.ProgressImageDialog;

/**
 * アバタークリック。
 */
final class AvatarClickListener implements View.OnClickListener {
    /** プロフィールダイアログ。 */
    final ProfileDialog dialog;

    /** 画像URL。 */
    final private String imageUrl;

    /**
     * コンストラクタ。
     * @param dialog プロフィールダイアログ
     * @param imageUrl 画像URL
     */
    AvatarClickListener(final ProfileDialog dialog, final String imageUrl) {
        this.dialog = dialog;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onClick(View v) {
        // URLから_normalを消す
        String noNormalUrl;
        // Only the last occurrence is removed; for example a URL ending in "abc_normal.png"
        // becomes one ending in "abc.png".
        int changePos = this.imageUrl.lastIndexOf("_normal");
        StringBuilder sb = new StringBuilder(this.imageUrl);
        sb.delete(changePos, changePos + "_normal".length());
        noNormalUrl = sb.toString();
        ProgressImageDialog imageDialog = new ProgressImageDialog(this.dialog.context,
                this.dialog.account, this.dialog.timelineHost, noNormalUrl, null);
        imageDialog.show();
    }
}
