/*
 * Subclass of SimpleTextWatcher that overrides only afterTextChanged, so every text change
 * reported to it makes the dialog recount.
 */
package jp.norrato.jigtwi.android.lists;

import android.text.Editable;

import jp.norrato.jigtwi.android.view.SimpleTextWatcher;

/**
 * テキストが変わったときに{@link CreateListDialog#updateCharacterCount()}を呼ぶためだけに存在する。
 */
public final class DialogTextWatcher extends SimpleTextWatcher {

	private CreateListDialog dialog;

	public DialogTextWatcher(CreateListDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void afterTextChanged(Editable s) {
		dialog.updateCharacterCount();
	}
}
