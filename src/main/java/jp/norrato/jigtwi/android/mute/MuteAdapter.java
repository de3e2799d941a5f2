/*
 * Renders mute entries as list rows, each with a keyword or user icon, a title, and a status line
 * for canceled, endless or minutes left. A row's main area and its delete button report the row
 * position to a MuteItemListener set by setListener. The last row gets different backgrounds from
 * the rows above it. Entries are appended with addItems and read back by position in getView.
 */
package jp.norrato.jigtwi.android.mute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.pref.AppPreferences;

public final class MuteAdapter extends ArrayAdapter {

	/**
	 * May stay null, so each click handler checks it before calling and a click is then ignored.
	 */
	MuteItemListener listener;

	private Context context;

	private LayoutInflater inflater;

	public MuteAdapter(Context context) {
		super(context, 0, new ArrayList());
		this.context = context;
		this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	public final void setListener(MuteItemListener listener) {
		this.listener = listener;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {

		// Rows are recycled, so a reused view gets every text, click listener and background reset
		// below for its new position.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.tab_mute_list_item, null);
		}

		AppPreferences.applyTextSize(this.context, convertView);

		final MuteEntry item = (MuteEntry) getItem(position);

		TextView text;
		int icon;
		text = (TextView) convertView.findViewById(R.id.tab_mute_list_item_title_text);
		// Type 0 gets the keyword icon, and any other type gets the user icon.
		if (item.getType() == 0) {
			icon = R.drawable.mute_keyword;
		} else {
			icon = R.drawable.mute_user;
		}
		text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		String title = item.getDisplayText();
		// A null display text shows as a placeholder so the row is never blank.
		if (title == null) {
			title = "[null]";
		}
		text.setText(title);

		text = (TextView) convertView.findViewById(R.id.tab_mute_list_item_time_text);
		String timeText;
		if (!item.isActive()) {
			timeText = getContext().getString(R.string.mute_canceled);
		} else {
			// An expiry of -1 means the mute has no end. Any other value is an absolute time in
			// milliseconds.
			long expiresAt = item.getExpiresAt();
			if (expiresAt == -1L) {
				timeText = getContext().getString(R.string.mute_time_endless);
			} else {
				// Whole minutes left, rounded down and then plus one, so a mute 90 seconds from
				// expiry gives 90000/1000/60 = 1, shown as 2.
				int rest = (int) ((expiresAt - System.currentTimeMillis()) / 1000L / 60L) + 1;
				timeText = getContext().getString(R.string.mute_time_left, new Object[] { String.valueOf(rest) });
			}
		}
		text.setText(timeText);

		View main = convertView.findViewById(R.id.tab_mute_list_item_main);
		// Captures the final position from this call. A new listener replaces the one a recycled
		// view held.
		main.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (MuteAdapter.this.listener != null) {
					MuteAdapter.this.listener.onItemClick(position, v);
				}
			}
		});

		View delete = convertView.findViewById(R.id.tab_mute_list_item_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (MuteAdapter.this.listener != null) {
					MuteAdapter.this.listener.onDelete(position);
				}
			}
		});

		int mainCtrlBg = ColoringCache.getAttrResourceId(this.context, 61);
		int main1stBg = ColoringCache.getAttrResourceId(this.context, 55);
		int delete1stBg = ColoringCache.getAttrResourceId(this.context, 56);

		int rowBg = ColoringCache.getAttrResourceId(this.context, 60);
		int row1stBg = ColoringCache.getAttrResourceId(this.context, 54);
		// Every row except the last gets the row and control backgrounds. The last row, index
		// getCount() - 1, gets its own three backgrounds.
		if (position < getCount() - 1) {
			convertView.setBackgroundResource(rowBg);
			main.setBackgroundResource(mainCtrlBg);
			delete.setBackgroundResource(mainCtrlBg);
		} else {
			convertView.setBackgroundResource(row1stBg);
			main.setBackgroundResource(main1stBg);
			delete.setBackgroundResource(delete1stBg);
		}

		convertView.setPadding(0, 0, 0, 0);
		return convertView;
	}

	/**
	 * Each entry is added in array order, after any entries already held.
	 */
	public final void addItems(MuteEntry[] entries) {
		for (MuteEntry mute : entries)
			add(mute);
	}
}
