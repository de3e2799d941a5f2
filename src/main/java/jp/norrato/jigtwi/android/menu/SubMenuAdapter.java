/*
 * Turns a list of SubMenuItem entries into rows that show each label with its icon on the left.
 * The last row gets a different themed background from the others. A row reuses the recycled view
 * the list hands in, or inflates the submenu item layout when there is none.
 */
package jp.norrato.jigtwi.android.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.coloring.ColoringCache;

public final class SubMenuAdapter extends ArrayAdapter<SubMenuItem> {

	private LayoutInflater inflater;

	private int layoutResId;

	/**
	 * The same list given to the superclass; getView reads entries from it directly by position.
	 */
	private List<SubMenuItem> items;

	public SubMenuAdapter(Context context, List<SubMenuItem> aList) {
		super(context, R.layout.dialog_submenu_item, aList);
		items = aList;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutResId = R.layout.dialog_submenu_item;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(layoutResId, null);
		}
		
		// Worked out on every call from the current count; with three items, position 2 is the one
		// that takes the last-row background.
		int lastPosit = getCount() - 1;
		SubMenuItem subMenuItem = items.get(position);

		TextView textView = (TextView) view.findViewById(R.id.dialog_submenu_item_view);

		textView.setText(subMenuItem.getLabel());
		// Passing zero for the top, right and bottom slots clears them, so a recycled row shows
		// only this item's left icon.
		textView.setCompoundDrawablesWithIntrinsicBounds(subMenuItem.getIconRes(), 0, 0, 0);
		
		if (position == lastPosit) {
			// The last row and all other rows pass different attribute indices to ColoringCache
			// for their background.
			view.setBackgroundResource(ColoringCache.getAttrResourceId(getContext(), 68));
		} else {
			view.setBackgroundResource(ColoringCache.getAttrResourceId(getContext(), 69));
		}

		return view;
	}
}
