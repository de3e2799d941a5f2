/*
 * Shows a form for creating a Twitter list for one account: a name, a description and a
 * public/private choice. Edits to either text field refresh a counter of characters left for the
 * description. Pressing create checks the name locally, then shows a progress dialog and starts
 * CreateListTask. That task reads the form through readForm, calls the API off the UI thread, and
 * afterwards dismisses the progress dialog and this dialog or passes the failure to the listener.
 * The host tab view is scrolled to the top while the dialog shows and back to the bottom when it
 * is dismissed.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.LengthMode;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.BaseDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

public class CreateListDialog extends BaseDialog
{
  protected TabViewHost user;
  /**
   * Holds the current name-validation error dialog so that the click listener created with it can
   * dismiss it.
   */
  protected AppDialog dialog;
  protected Account account;
  /**
   * Null when the three-argument constructor is used; CreateListTask checks for null before each
   * callback.
   */
  CreateListListener listener;
  /**
   * Package-visible so CreateListTask can dismiss it once the API call returns; a new one is
   * created on each create press that passes validation.
   */
  ProgressDialog2 progressDialog;
  protected EditText nameText;
  protected EditText descriptionText;
  private TextView charactersRemainingView;
  protected Button createButton;
  
  /**
   * コンストラクタ.
   * @param context コンテキスト
   * @param user タブ表示ホスト
   * @param account 対象アカウント
   */
  public CreateListDialog(final Context context, final TabViewHost user, final Account account)
  {
    // With no listener, a successful create only shows the title message, and a failure simply
    // closes the dialog.
    this(context, user, account, null);
  }
  
  /**
   * コンストラクタ.
   * @param context コンテキスト
   * @param user タブ表示ホスト
   * @param account 対象アカウント
   * @param listener リスナー
   */
  public CreateListDialog(final Context context, final TabViewHost user, final Account account, final CreateListListener listener)
  {
    super(context, R.style.theme_dialog_fall_scroll);
    DebugLog.verboseMark();
    
    this.account = account;
    this.listener = listener;
    this.user = user;

    // Must come before initLayout and any findViewById below.
    setContentView(R.layout.dialog_list_create);
    initLayout();
    initViews();
    
    // テキスト変更ハンドラ（文字数表示と送信ボタン）
    DialogTextWatcher watcher = new DialogTextWatcher(this);
    nameText = (EditText)findViewById(R.id.dialog_list_create_name_text);
    nameText.addTextChangedListener(watcher);
    descriptionText = (EditText)findViewById(R.id.dialog_list_create_description_text);
    descriptionText.addTextChangedListener(watcher);
    charactersRemainingView = (TextView)findViewById(R.id.dialog_list_create_characters_remaining_text_view);
    
    createButton = (Button)findViewById(R.id.dialog_list_create_create_button);
    createButton.setOnClickListener(
        new View.OnClickListener() {
          public final void onClick(final View v) {
            String text = ((EditText)findViewById(
                R.id.dialog_list_create_name_text)).getText().toString();
            // validateListName yields null for an acceptable name and otherwise the error text to
            // show; only the null case reaches the network.
            String result = TextUtil.validateListName(text, CreateListDialog.this.context);
            if (result == null) {
              progressDialog = new ProgressDialog2(CreateListDialog.this.context,
                  CreateListDialog.this.context.getString(R.string.dialog_list_create_progress));
              progressDialog.show();
              // Started with no parameters; the task reads the form itself through readForm.
              new CreateListTask(CreateListDialog.this).execute();
            } else {
              View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                  dialog.dismiss();
                }
              };
              // A rejected name stays in the form, because this dialog remains open behind the
              // error dialog.
              dialog = DialogFactory.newErrorDialog(CreateListDialog.this.context, result, listener);
              dialog.show();
            }
          }
        }
        );
    // Sets the counter once for the description as it stands at construction, before any text
    // change fires the watcher.
    updateCharacterCount();
  }
  
  /**
   * ダイアログ上のユーザーの編集状態を読み取ったUserListを生成.
   * @return UserList
   */
  protected final SavedUserList readForm() {
    SavedUserList userList = null;
    
    String name = ((EditText)findViewById(
        R.id.dialog_list_create_name_text)).getText().toString();
    String description = ((EditText)findViewById(
        R.id.dialog_list_create_description_text)).getText().toString();
    RadioGroup radioGroup = (RadioGroup)findViewById(
        R.id.dialog_list_create_public_radio_group);
    // Any checked id other than the public button, including -1 when nothing is checked, produces
    // a private list.
    boolean isPublic = (radioGroup.getCheckedRadioButtonId() ==
                            R.id.dialog_list_create_public);

    // A new object is built on every call, so it holds the field values at the moment
    // CreateListTask calls readForm.
    userList = new SavedUserList();
    userList.setName(name);
    userList.setDescription(description);
    userList.setPublicFlag(isPublic);
    return userList;
  }
  
  /**
   * 文字数を更新.
   */
  public final void updateCharacterCount() {
    String status = descriptionText.getText().toString();
    // 説明文は100文字まで
    int count = TextUtil.remainingCount(context, status, 100, LengthMode.DEFAULT);
    final Resources resources = context.getResources();
    if (count < 0) {
      charactersRemainingView.setTextColor(resources.getColor(R.color.character_remaining_over));
    } else {
      // 残り文字数の表示色
      int color = ColoringCache.getAttrResourceId(context, 78);
      charactersRemainingView.setTextColor(resources.getColor(color));
    }
    charactersRemainingView.setText(String.valueOf(count));
  }
  
  /** {@inheritDoc} */
  @Override
  public void show()
  {
    // Scrolls the host to the top before the dialog appears; dismiss reverses this.
    user.scrollToTop();
    super.show();
  }

  /** {@inheritDoc} */
  @Override
  public void dismiss()
  {
    // Also runs when CreateListTask closes the dialog after a create.
    this.user.scrollToBottom();
    super.dismiss();
  }
}
