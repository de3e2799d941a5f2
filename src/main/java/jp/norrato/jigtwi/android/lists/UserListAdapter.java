/*
 * Adapts a list of SavedUserList objects to list-view rows. Each row shows the list's bold full
 * name, its description when that has visible text, and a lock icon for non-public lists. Taps on
 * a row's main area and on its menu icon go to the two listener interfaces along with the row
 * position. The last row gets different background resources from the rows above it.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.util.SpanUtil;

/**
 * リストビューに表示する、リストのアダプタ。
 */
public final class UserListAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	
	/**
	 * Held by reference, so the caller's list and this adapter share the same contents.
	 */
	private List items;
	
	private Context context;

	OnListClickListener onItemClickListener;

	OnListMenuListener onMenuClickListener;
	
	public UserListAdapter(Context context, List list, OnListClickListener itemClickListener,
			OnListMenuListener onMenuClickListener) {
		this.context = context;
		this.items = list;
		inflater = LayoutInflater.from(context);
		this.onItemClickListener = itemClickListener;
		this.onMenuClickListener = onMenuClickListener;
	}
	
	public final int getCount() {
		return this.items.size();
	}

	public final Object getItem(int position) {
		if (items.size() < position) {
			return null;
		} else {
			return items.get(position);
		}
	}

	/**
	 * The position doubles as the ID, so an item's ID changes when items before it are added or
	 * removed.
	 */
	public final long getItemId(int position) {
		return position;
	}
	
	public final View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled row views are reused, so every field below is set again on each call to avoid
		// showing the previous row's state.
		if (view == null) {
			view = inflater.inflate(R.layout.tab_lists_list_item, null);
		}

		// With 5 items, positions 0 to 3 get the ColoringCache resource for key 60 and position 4
		// gets the one for key 54.
		if (position < (getCount() - 1)) {
			view.setBackgroundResource(ColoringCache.getAttrResourceId(context, 60));
		} else {
			view.setBackgroundResource(ColoringCache.getAttrResourceId(context, 54));
		}
		
		// Setting a background resource can apply the drawable's padding, so the row's padding is
		// zeroed after the background is set.
		view.setPadding(0, 0, 0, 0);
		AppPreferences.applyTextSize(context, view);
		
		final SavedUserList data = (SavedUserList)getItem(position);
		
		TextView textView = (TextView)view.findViewById(R.id.tab_lists_item_name_text);
		CharSequence name = SpanUtil.bold(data.getFullName());
		textView.setText(name);
		
		TextView descriptionText = (TextView)view.findViewById(
				R.id.tab_lists_item_description_text);
		
		// U+3000 is turned into an ASCII space first because trim removes only characters up to
		// U+0020. A description made only of such spaces is then hidden like an empty one.
		boolean emptyChars = data.getDescription() != null
				&& data.getDescription().replace('\u3000', ' ').trim().length() == 0;
		if (data.getDescription() == null || emptyChars) {
			descriptionText.setVisibility(View.GONE);
		} else {
			descriptionText.setVisibility(View.VISIBLE);
			descriptionText.setText(data.getDescription());
		}
		
		ImageView lockImageView = (ImageView)view.findViewById(R.id.tab_lists_item_protected);
		if (data.isPublic()) {
			// INVISIBLE keeps the icon's space, so rows line up whether or not the lock shows.
			lockImageView.setVisibility(View.INVISIBLE);
		} else {
			lockImageView.setVisibility(View.VISIBLE);
		}
		
		LinearLayout mainLayout = (LinearLayout)view.findViewById(R.id.tab_lists_list_item_main);
		// The listeners are set again on each call and capture this call's position, so a recycled
		// view reports the row it now shows.
		mainLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onItemClickListener.onItemClick(position);
			}
			
		});
		
		ImageView menu = (ImageView)view.findViewById(R.id.tab_lists_list_item_menu);
		menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMenuClickListener.onMenuClick(position, v);
			}
		});
		
		int normalMain = ColoringCache.getAttrResourceId(context, 61);
		int lastMain = ColoringCache.getAttrResourceId(context, 55);
		int lastMenuBackground = ColoringCache.getAttrResourceId(
				context, 56);
		
		
		// Same last-row rule as above. Earlier rows use key 61 for both the main area and the
		// menu, while the last row uses key 55 for the main area and key 56 for the menu.
		if (position < (getCount() - 1)) {
			mainLayout.setBackgroundResource(normalMain);
			menu.setBackgroundResource(normalMain);

		} else {
			mainLayout.setBackgroundResource(lastMain);
			menu.setBackgroundResource(lastMenuBackground);
		}

		Resources res = context.getResources();
		// The menu padding is set after its background, because setting a background resource can
		// replace a view's padding.
		int padding_left = res.getDimensionPixelSize(R.dimen.simple_list_item_padding_left);
		int padding_right = res.getDimensionPixelSize(R.dimen.simple_list_item_padding_right);
		int padding_top = res.getDimensionPixelSize(R.dimen.simple_list_item_padding_top);
		int padding_bottom = res.getDimensionPixelSize(R.dimen.simple_list_item_padding_bottom);
		menu.setPadding(padding_left, padding_top, padding_right, padding_bottom);
		
		return view;
		
	}

}
