/*
 * Backs the theme grid with one cell per ColoringTheme, showing a thumbnail and the theme's label.
 * The thumbnail is decoded from the bytes that ColoringZipLoader stored in ColoringCache. Until
 * that cache exists, or when a theme has no entry, the cell shows the error icon.
 */
package jp.norrato.jigtwi.android.coloring;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;

public final class ColoringAdapter extends ArrayAdapter<ColoringTheme>{

	Context context;
	int layoutResId;

	public ColoringAdapter(Context context, ColoringTheme[] objects) {
		super(context, R.layout.coloring_select_grid_item, objects);
		this.context = context;
		this.layoutResId = R.layout.coloring_select_grid_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DebugLog.verboseMark();
		// Recycled cells are reused; only a fresh cell is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutResId, null);
		}

		ColoringTheme theme = getItem(position);

		ImageView gridImg = (ImageView) convertView.findViewById(R.id.preference_coloring_theme_grid_item_img);
		Bitmap savedBitmap = null;
		if (ColoringCache.isCacheLoaded()) {
			String name = theme.name();
			// The theme name is lowercased to match the cache keys, so BLUE finds the zip entry
			// blue.png, which was stored as blue.
			byte[] bytes = ColoringCache.getBytes(name.toLowerCase());
			if (bytes != null) {
				savedBitmap = BitmapUtils.decodeBytes(bytes);
			}
		}

		// This branch covers no cache, no entry, and bytes that fail to decode.
		if (savedBitmap == null) {
			gridImg.setImageDrawable(context.getResources().getDrawable(R.drawable.error_icon));
		} else {
			gridImg.setImageBitmap(savedBitmap);
		}

		TextView textName = (TextView) convertView.findViewById(R.id.preference_coloring_theme_grid_item_name);
		textName.setText(theme.getLabelResId());

		return convertView;
	}
}
