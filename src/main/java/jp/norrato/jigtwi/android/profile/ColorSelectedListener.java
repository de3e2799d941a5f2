package jp.norrato.jigtwi.android.profile;

/**
 * 対象ダイアログからのコールバックリスナ。
 */
public interface ColorSelectedListener
{
	/**
	 * 色が選択された時に呼び出される。
	 * (#記号なし)
	 *
	 * @param colorValue 選択色のカラーコード値。
	 */
	public abstract void onColorSelected(final String colorValue);
}
