/*
 * Reuses the create-list dialog to edit an existing list. The constructor fills the name,
 * description and visibility fields from the saved list and turns the create button into an edit
 * button. On click, the name is validated before UpdateListTask starts behind a progress dialog.
 * UpdateListTask reads userList, listener, account and progressDialog2 back from this dialog, so
 * these must be set before it runs.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;

/**
 * 既存のリストを編集するダイアログ。
 */
public final class EditListDialog extends CreateListDialog {
	
	/**
	 * Supplies the list ID that the update request targets.
	 */
	SavedUserList userList;
	
	ListUpdateCallback listener;
	
	protected Button editButton;
	
	ProgressDialog2 progressDialog2;
	
	public EditListDialog(
			Context context, TabViewHost host, Account account, ListUpdateCallback callback, SavedUserList list) {
		super(context, host, account);
		
		listener = callback;
		userList = list;
		
		nameText.setText(list.getName());
		
		descriptionText.setText(list.getDescription());
				
		// The protected radio button is checked only for non-public lists, and public lists keep
		// the layout's default choice.
		RadioButton pub = (RadioButton)this.findViewById(R.id.dialog_list_create_protected);
		// 設定 RadioButton なしなら公開設定のまま。
		if (list.isPublic()) {
			
		} else {
			pub.setChecked(true);
		}
		
		// 作成ボタンを編集ボタンとして使う。
		editButton = createButton;
		String buttonText = parentContext.getResources().getString(R.string.dialog_list_edit);
		editButton.setText(buttonText);
		editButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				final String errors = TextUtil.validateListName(
						((EditText)findViewById(R.id.dialog_list_create_name_text)).getText().toString(), parentContext);
				// validateListName returns null when the name is acceptable; otherwise it returns
				// the error text that is shown in an error dialog.
				if (errors == null) {
					progressDialog2 = new ProgressDialog2(
							parentContext, parentContext.getString(R.string.dialog_list_edit_progress));
					progressDialog2.show();
					
					// アップデートタスク実行！
					UpdateListTask task = new UpdateListTask(EditListDialog.this);
					task.execute();
				} else {
					View.OnClickListener close = new View.OnClickListener() {
						public final void onClick(View v) {
							dialog.dismiss();
						}
					};
					dialog = DialogFactory.newErrorDialog(parentContext, errors, close);
					dialog.show();
				}
			}
		});
		
		// Refreshes the count so it reflects the text prefilled above.
		updateCharacterCount();
	}
	
}
