/*
 * Forwards every finished text edit to the owning TweetSendingDialog so it can recount characters;
 * the other TextWatcher callbacks are left to SimpleTextWatcher.
 */
package jp.norrato.jigtwi.android.compose;

import android.text.Editable;

import jp.norrato.jigtwi.android.view.SimpleTextWatcher;

/**
 * ツイート入力欄の文字数監視・カウントアップ用テキストリスナー
 * 
 * @see jp.norrato.jigtwi.android.compose.TweetSendingDialog
 */
public final class TextChangeListener extends SimpleTextWatcher {
	private TweetSendingDialog owner;

	public TextChangeListener(TweetSendingDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		owner.updateCharacterCount();
	}
}
