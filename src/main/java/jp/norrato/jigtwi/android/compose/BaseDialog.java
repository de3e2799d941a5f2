/*
 * Base for the compose dialogs: it ties a dialog to its TabViewHost, which is scrolled to the top
 * when the dialog shows and to the bottom when it is dismissed. The send-by-Enter preference is
 * read once, at construction, into preferenceFlag, so a dialog keeps the value it was built with.
 * Its final initViews wires the close button, which hides the soft keyboard before dismissing.
 */
package jp.norrato.jigtwi.android.compose;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.CustomDialog;

public abstract class BaseDialog extends CustomDialog {
	/** 親画面 */
	protected TabViewHost owner;
	/** 閉じるボタン */
	protected ImageButton closeButton;
	/** 設定から読み込んだフラグ */
	protected boolean preferenceFlag;

	/**
	 * @param context
	 *            コンテキスト
	 * @param dialog
	 *            親画面
	 */
	public BaseDialog(final Context context, final TabViewHost dialog) {
		super(context, R.style.theme_dialog_fall);
		this.owner = dialog;
		preferenceFlag = AppPreferences.isSendableByEnter();
	}

	/**
	 * ソフトウェアキーボードを隠します。
	 * 
	 * @param focus
	 *            現在フォーカスを持っているビュー
	 */
	protected final void hideInputMethod(final View focus) {
		try {
			DebugLog.debug("hideInputMethod", "hideInputMethod");
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any failure is swallowed, including a null focus view from hideKeyboard when nothing
			// has focus, so hiding the keyboard is best effort.
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		} catch (Exception e) {
			// 失敗しても無視する
		}
	}

	/**
	 * ソフトウェアキーボードを隠します。
	 */
	protected final void hideKeyboard() {
		hideInputMethod(getCurrentFocus());
	}

	/*
	 * ◆ ビューの初期化 ◆
	 */

	@Override
	protected final void initViews() {
		// 初期化
		closeButton = (ImageButton) findViewById(R.id.dialog_close_button);

		// ボタンの割り当て（ダイアログクローズ）
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				hideInputMethod(view);
				dismiss();
			}
		});
	}

	@Override
	public void show() {
		owner.scrollToTop();
		super.show();
	}

	@Override
	public void dismiss() {
		owner.scrollToBottom();
		super.dismiss();
	}
}
