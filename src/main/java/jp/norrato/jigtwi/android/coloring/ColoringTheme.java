/*
 * Lists the selectable color themes, each pairing a label string with a style resource.
 */
package jp.norrato.jigtwi.android.coloring;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.pref.LabelledOption;

/**
 * Constant names and order are relied upon. Names are stored in preferences, parsed from the
 * preview extra, and lowercased into download and cache names. The ordinal is read back from
 * result codes, so renaming or reordering changes what saved settings and result codes select.
 */
public enum ColoringTheme implements LabelledOption {
	BLUE(R.string.coloring_blue, R.style.coloring_blue),
	GREEN(R.string.coloring_green, R.style.coloring_green),
	RED(R.string.coloring_red, R.style.coloring_red),
	BLACK(R.string.coloring_black, R.style.coloring_black),
	LIGHTBLUE(R.string.coloring_lightblue, R.style.coloring_lightblue),
	PURPLE(R.string.coloring_purple, R.style.coloring_purple),
	CITRUS(R.string.coloring_citrus, R.style.coloring_citrus),
	APPLE(R.string.coloring_apple, R.style.coloring_apple),
	EARTH(R.string.coloring_earth, R.style.coloring_earth),
	GRAPE(R.string.coloring_grape, R.style.coloring_grape),
	COCOA(R.string.coloring_cocoa, R.style.coloring_cocoa),
	HOTPINK(R.string.coloring_hotpink, R.style.coloring_hotpink),
	PINK(R.string.coloring_pink, R.style.coloring_pink),
	ORANGE(R.string.coloring_orange, R.style.coloring_orange),
	MIDNIGHT(R.string.coloring_midnight, R.style.coloring_midnight),
	LEMONSODA(R.string.coloring_lemonsoda, R.style.coloring_lemonsoda),
	WINERED(R.string.coloring_winered, R.style.coloring_winered),
	FLOWER(R.string.coloring_flower, R.style.coloring_flower),
	OCEAN(R.string.coloring_ocean, R.style.coloring_ocean),
	MAPLE(R.string.coloring_maple, R.style.coloring_maple),
	XMAS(R.string.coloring_xmas, R.style.coloring_xmas);

	private int labelResId;
	private int styleResId;

	private ColoringTheme(int labelResId, int styleResId) {
		this.labelResId = labelResId;
		this.styleResId = styleResId;
	}

	@Override
	public final int getLabelResId() {
		return this.labelResId;
	}

	/**
	 * Returns the style resource paired with the theme, unlike getLabelResId, which gives its
	 * display name.
	 */
	public final int getThemeId() {
		return this.styleResId;
	}

}
