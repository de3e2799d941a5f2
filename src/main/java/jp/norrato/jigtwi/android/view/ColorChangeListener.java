package jp.norrato.jigtwi.android.view;

/**
 * Told each colour picked in a ColorPickerView.
 */
public interface ColorChangeListener {
	void onColorChanged(int color);
}
