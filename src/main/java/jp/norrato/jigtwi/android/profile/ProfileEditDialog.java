/*
 * Shows a dialog for editing the given Account's name, location, URL, description and icon, and
 * sends the edits to Twitter. The constructor fills the fields from the Account and attaches one
 * shared text watcher that refreshes the description's remaining-character count. Saving runs
 * validate; on success a progress dialog appears and UpdateProfileTask calls buildUser and uploads
 * imageBytes, which setPickedImage fills after an icon is chosen. saveDraft and restoreDraft keep
 * the four text fields in a private preferences file, and show and dismiss scroll the tab host to
 * the top and bottom.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.FileStorage;
import jp.norrato.jigtwi.android.util.LengthMode;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.BaseDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

/**
 * プロフィール編集ダイアログ。
 */
public final class ProfileEditDialog extends BaseDialog {

    //------------------------------------------------------------------------------
    // フィールド
    //------------------------------------------------------------------------------

    /** タブ表示。 */
    protected TabViewHost tabController;
    /** ユーザ情報。 */
    protected Account user;
    /** コールバックリスナ。 */
    ProfileEditCallback callback;

    /** 変更後のアイコンバイナリ。変更無しの場合はnull。 */
    protected byte[] imageBytes;

    /**
     * These view references are looked up once in the constructor, and every method below relies
     * on them being set there.
     */
    protected ImageView iconView;
    protected Button iconEditButton;
    protected EditText nameText;
    protected EditText locationText;
    protected EditText urlText;
    protected EditText descriptionText;
    private TextView remainingText;
    protected Button saveButton;

    /** 更新処理用ダイアログ。 */
    ProgressDialog2 progressDialog;

    /** アラートダイアログ。 */
    protected AppDialog alertDialog;

    /** アイコンオプションメニュー。 */
    protected SubMenuDialog iconMenu;

    //------------------------------------------------------------------------------
    // コンストラクタ
    //------------------------------------------------------------------------------

    /**
     * コンストラクタ。
     * @param c              コンテキスト
     * @param tabController  タブ表示
     * @param user           ユーザ
     * @param handler        リスナ
     */
    public ProfileEditDialog(Context c, TabViewHost tabController, Account user, ProfileEditCallback handler) {
        super(c, R.style.theme_dialog_fall_scroll);
        DebugLog.verboseMark();

        // 引数を保持。
        this.tabController = tabController;
        this.user = user;
        this.callback = handler;

        // レイアウトを読み込む。
        setContentView(R.layout.dialog_profile_edit);

        initLayout();

        initViews();

        // アイコンは変更可能だが、ロックアイコンは使わない。
        iconView = (ImageView)findViewById(R.id.icon);
        // Shows the current icon that ImageCache holds for the account's profile image URL;
        // setPickedImage replaces it when a new image is chosen.
        iconView.setImageBitmap(ImageCache.getImageCache(context, this.user.getProfileImageUrl()));
        View lockedIcon = findViewById(R.id.tweet_locked_icon);
        lockedIcon.setVisibility(View.GONE);

        iconEditButton = (Button)findViewById(R.id.dialog_profile_edit_icon_edit);
        iconEditButton.setOnClickListener(new IconEditClickListener(this));

        // One watcher is shared by all four fields, so an edit in any of them triggers
        // updateRemainingCount, which reads only the description.
        ProfileEditTextWatcher watcher = new ProfileEditTextWatcher(this);

        // プロフィール情報を表示する。
        nameText = (EditText)findViewById(R.id.dialog_profile_edit_name_text);
        // Each field's text is set before its watcher is added, so these initial values fire no
        // callback while remainingText is still unassigned. The count is refreshed once explicitly
        // at the end.
        nameText.setText(this.user.getName());
        nameText.addTextChangedListener(watcher);
        locationText = (EditText)findViewById(R.id.dialog_profile_edit_location_text);
        locationText.setText(this.user.getLocation());
        locationText.addTextChangedListener(watcher);
        urlText = (EditText)findViewById(R.id.dialog_profile_edit_url_text);
        urlText.setText(this.user.getUrlString());
        urlText.addTextChangedListener(watcher);
        descriptionText = (EditText)findViewById(R.id.dialog_profile_edit_description_text);
        descriptionText.setText(this.user.getDescription());
        descriptionText.addTextChangedListener(watcher);

        remainingText = (TextView)findViewById(R.id.dialog_profile_edit_characters_remaining_text_view);

        saveButton = (Button)findViewById(R.id.dialog_profile_edit_save_button);
        saveButton.setOnClickListener(new SaveClickListener(this));

        // 残りの文字数を更新する。
        updateRemainingCount();
    }

    //------------------------------------------------------------------------------
    // その他
    //------------------------------------------------------------------------------

    /**
     * アイコン編集ボタンの処理を定義するクラス。
     */
    static final class IconEditClickListener implements View.OnClickListener {
        private final ProfileEditDialog dialog;
        IconEditClickListener(ProfileEditDialog dialog) {
            this.dialog = dialog;
        }

    	@Override
        public void onClick(View v) {
    		DebugLog.verboseMark();

    		dialog.pickImage();
        }
    }
  
    /**
     * Save Button の処理を定義する。
     */
    static final class SaveClickListener implements View.OnClickListener {
        private final ProfileEditDialog dialog;
        SaveClickListener(ProfileEditDialog dialog) {
            this.dialog = dialog;
        }

    	@Override
        public final void onClick(View v) {
            // validate returns null when every field passes, otherwise the first message found.
            // The progress dialog is stored on the dialog before the task starts because
            // UpdateProfileTask.onPostExecute dismisses it.
            String errorMessage = dialog.validate();
            if (errorMessage == null) {
                dialog.progressDialog = new ProgressDialog2(
                        dialog.context, dialog.context.getString(R.string.dialog_profile_edit_progress));
                dialog.progressDialog.show();
                new UpdateProfileTask(dialog).execute();
            } else {
                // On error the edit dialog stays open, and this listener only dismisses the alert
                // so the input can be corrected.
                ErrorDialogDismissListener listener = new ErrorDialogDismissListener(dialog);
                dialog.alertDialog = DialogFactory.newErrorDialog(dialog.context, errorMessage, listener);
                dialog.alertDialog.show();
            }
        }
    }

    /**
     * エラーダイアログを消すリスナ。
     */
    static final class ErrorDialogDismissListener implements View.OnClickListener {
        private final ProfileEditDialog dialog;
        ErrorDialogDismissListener(ProfileEditDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.alertDialog.dismiss();
        }
    }

    /**
     * アラートダイアログのOKボタンの処理を定義する。
     */
    static final class ErrorDialogOkListener implements View.OnClickListener {
        private final ProfileEditDialog dialog;
        ErrorDialogOkListener(ProfileEditDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Only a click on a button tagged with DialogButton.OK's string closes the alert; any
            // other button leaves it showing.
            if (v.getTag().equals(DialogButton.OK.toString())) {
                dialog.alertDialog.dismiss();
            }
        }
    }

    /**
     * アイコン画像の取得方法を選択する。
     */
    protected final void pickImage() {
        // エラーメッセージがあれば表示する。
        String errorMessage = FileStorage.checkStorage(context, false);
        // When FileStorage.checkStorage reports a problem, its message is shown and no icon menu
        // opens.
        if (errorMessage != null) {
            ErrorDialogOkListener listener = new ErrorDialogOkListener(this);
            alertDialog = DialogFactory.newErrorDialog(context, errorMessage, listener);
            alertDialog.show();
            return;
        }

        // アイコン画像を選択するためのメニューを表示する。
        List<SubMenuItem> items = new ArrayList<SubMenuItem>();
        final Resources r = context.getResources();
        items.add(new SubMenuItem(ProfileIconOption.CAMERA, r.getString(R.string.dialog_profile_edit_camera), R.drawable.sub_camera_ic));
        items.add(new SubMenuItem(ProfileIconOption.GALLERY, r.getString(R.string.dialog_profile_edit_gallery), R.drawable.sub_folder_ic));
        // The same list backs both the menu and the listener, so a clicked position maps straight
        // to its SubMenuItem.
        IconOptionItemClickListener listener = new IconOptionItemClickListener(this, items);
        // No second menu opens while a SubMenuDialog is already showing.
        if (!SubMenuDialog.isShown()) {
            iconMenu = new SubMenuDialog(context, r.getString(R.string.dialog_profile_edit_change_icon), items, listener, this.iconEditButton);
            iconMenu.show();
        }
    }

    /**
     * アイコンオプションをクリックした時のリスナ。
     */
    static final class IconOptionItemClickListener implements AdapterView.OnItemClickListener {
        private final ProfileEditDialog dialog;
        private final List items;
        IconOptionItemClickListener(ProfileEditDialog dialog, List items) {
            this.dialog = dialog;
            this.items = items;
        }

    	@Override
    	public final void onItemClick(AdapterView parent, View v, int position, long id) {
    		// position indexes the list built in pickImage: 0 is CAMERA and 1 is GALLERY.
    		SubMenuItem item = (SubMenuItem)this.items.get(position);
    		SubMenuPayload option = item.getPayload();

            if (option == ProfileIconOption.CAMERA) {
                dialog.tabController.startStreaming();
            } else if (option == ProfileIconOption.GALLERY) {
                dialog.tabController.stopStreaming();
            }
            dialog.iconMenu.dismiss();
    	}
    }

    /**
     * アイコン用画像を取得した後の処理。
     * @param bitmap  ビットマップ
     */
    public final void setPickedImage(Bitmap bitmap) {
        // A null result from toJpegBytes means the conversion failed. imageBytes is then null, so
        // any previously picked icon is dropped, UpdateProfileTask uploads no image, and the shown
        // icon stays as it was.
        imageBytes = BitmapUtils.toJpegBytes(bitmap);
        if (imageBytes != null) {
            iconView.setImageBitmap(bitmap);
        } else {
            Resources r = context.getResources();
            String s = r.getString(R.string.tab_timeline_take_picture_fail);
            DialogFactory.newErrorDialog(context, s, null).show();
        }
    }

    /**
     * 入力値のバリデーション処理。
     * @return エラーメッセージ。正常な場合はnull。
     */
    final String validate() {
        String name = nameText.getText().toString();
        String webUrl = urlText.getText().toString();
        String location = locationText.getText().toString();
        String description = descriptionText.getText().toString();

        if (name == null) {
            name = "";
        }
        if (location == null) {
            location = "";
        }
        if (webUrl == null) {
            webUrl = "";
        } else if (webUrl.trim().length() > 0) {
            // Reached only for a URL with non-blank text; a blank or whitespace-only URL skips
            // prefixing and parsing and is accepted.
            if (!webUrl.startsWith("http://") && !webUrl.startsWith("https://")) {
                webUrl = "http://" + webUrl;
            }
            try {
                // Only whether java.net.URL can parse the string matters; the object itself is
                // discarded.
                new URL(webUrl);
            } catch (Exception e) {
                return context.getString(R.string.dialog_profile_alert_messae_error_url);
            }
        }
        if (description == null) {
            description = "";
        }

        // バリデーション。
        if (name.length() == 0) {
            // Limits are checked in this order and the first failure's message is returned. Name
            // must be 1 to 20 chars, location up to 30, URL up to 100 counting any added prefix,
            // and description up to 160. Example: a 94-char URL without a scheme becomes 101 chars
            // and fails.
            return context.getString(R.string.dialog_profile_alert_messae_name_no_text);
        } else if (name.length() > 20) {
            return context.getString(R.string.dialog_profile_alert_messae_name_limit, 20);
        } else if (location.length() > 30) {
            return context.getString(R.string.dialog_profile_alert_messae_location_limit, 30);
        } else if (webUrl.length() > 100) {
            return context.getString(R.string.dialog_profile_alert_messae_web_limit, 100);
        } else if (description.length() > 160) {
            return context.getString(R.string.dialog_profile_alert_messae_description_limit, 160);
        }
        return null;
    }

    /**
     * ユーザ情報を生成する。
     * @return ユーザ情報
     */
    protected final Account buildUser() {
        // Builds a fresh Account that carries only the four edited fields; the icon travels
        // separately in imageBytes.
        String name = nameText.getText().toString();
        String webUrl = urlText.getText().toString();
        String location = locationText.getText().toString();
        String description = descriptionText.getText().toString();

        // リクエストを作成する。
        if (name == null) {
            name = "";
        }
        if (location == null) {
            location = "";
        }
        // Uses the same prefix rule as validate, so the URL that is sent matches the one that was
        // checked.
        webUrl = addHttpPrefix(webUrl);
        if (description == null) {
            description = "";
        }

        Account userUpdate = new Account();
        userUpdate.setName(name);
        userUpdate.setUrl(webUrl);
        userUpdate.setLocation(location);
        userUpdate.setDescription(description);
        return userUpdate;
    }

    /**
     * 残りの文字数の表示を更新する。
     */
    public final void updateRemainingCount() {
        // 文字数を調べる。
        String desc = descriptionText.getText().toString();
        // A negative count means the description is over the 160 limit as TextUtil measures it in
        // TWEET mode. It then gets the over-limit color; otherwise it gets the color resolved
        // through ColoringCache.
        int len = TextUtil.remainingCount(context, desc, 160, LengthMode.TWEET);

        // 文字色を変更する。
        Resources r = context.getResources();
        if (len < 0) {
            remainingText.setTextColor(r.getColor(R.color.character_remaining_over));
        } else {
            int attr = ColoringCache.getAttrResourceId(context, 78);
            remainingText.setTextColor(r.getColor(attr));
        }

        // 文字数を設定する。
        remainingText.setText(String.valueOf(len));
    }

    static String addHttpPrefix(String s) {
        if (s == null) {
            s = "";
        }
        if (s != null && s.trim().length() > 0) {
            if (!s.startsWith("http://") && !s.startsWith("https://")) {
                s = "http://" + s;
            }
        }
        return s;
    }

    @Override
    public final void show() {
        // Scrolls the tab host to the top before showing; dismiss scrolls it back to the bottom,
        // so the two overrides bracket the dialog's time on screen.
        this.tabController.scrollToTop();
        super.show();
    }

    @Override
    public final void dismiss() {
        this.tabController.scrollToBottom();
        super.dismiss();
    }

    /**
     * プロフィール更新における下書き保存処理。
     */
    protected final void saveDraft() {
        DebugLog.verboseMark();
        // Drafts live in the private preferences file "profile_edit_dialog" under the keys name,
        // location, url and description.
        SharedPreferences prefs = context.getSharedPreferences("profile_edit_dialog", Context.MODE_PRIVATE);

        // 各入力値を保存する。
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("name", nameText.getText().toString());
        editor.putString("location", locationText.getText().toString());
        editor.putString("url", urlText.getText().toString());
        editor.putString("description", descriptionText.getText().toString());
        // commit writes synchronously, so the draft is stored before this method returns.
        editor.commit();
    }

    /**
     * プロフィール更新における下書き復元処理。
     */
    protected final void restoreDraft() {
        DebugLog.verboseMark();
        // Reads the same file and keys that saveDraft writes, and a key never saved restores as
        // empty text. Setting the description fires the watcher, which refreshes the remaining
        // count.
        SharedPreferences prefs = context.getSharedPreferences("profile_edit_dialog", Context.MODE_PRIVATE);

        // 各入力値を復元する。
        nameText.setText(prefs.getString("name", ""));
        locationText.setText(prefs.getString("location", ""));
        urlText.setText(prefs.getString("url", ""));
        descriptionText.setText(prefs.getString("description", ""));
    }
}
