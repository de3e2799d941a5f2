/*
 * Renders each search-history or trend row of a list, reusing recycled row views and styling them
 * by item type and by whether the row is the last one. Taps on a row's text, put icon and delete
 * icon go to the three listeners given at construction. Each listener gets only the row position,
 * so the handlers look the item up themselves. Trend rows hide both icons and get wider horizontal
 * text padding. The adapter starts with an empty list, and its owner fills it through the
 * inherited ArrayAdapter methods.
 */
package jp.norrato.jigtwi.android.search;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.pref.AppPreferences;

public final class SearchHistoryAdapter extends ArrayAdapter {
    private Context context;
    private LayoutInflater inflater;
    HistoryDeleteListener deleteListener;
    HistoryPutListener putListener;
    HistoryClickListener clickListener;
    public SearchHistoryAdapter(final Context context,
        final HistoryDeleteListener deleteListener, final HistoryPutListener putListener,
        final HistoryClickListener clickListener) {
        // Resource id 0 is passed because getView below inflates its own layout and never uses it;
        // the backing list starts empty.
        super(context, 0, new ArrayList());
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.deleteListener = deleteListener;
        this.putListener = putListener;
        this.clickListener = clickListener;
    }
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        // A recycled row keeps every property from its previous item, so each property set below
        // must be set on both branches of its condition, or a stale value would remain.
        if (convertView == null) {
            view = inflater.inflate(R.layout.tab_search_history_list_item, null);
        } else {
            view = convertView;
        }

        final Resources res = context.getResources();
        final int historyButtonBg = ColoringCache.getAttrResourceId(context, 62);
        final int trendButtonBg = ColoringCache.getAttrResourceId(context, 61);
        final int lastTrendButtonBg = ColoringCache.getAttrResourceId(context, 57);
        final int putButtonBg = ColoringCache.getAttrResourceId(context, 55);
        final int deleteButtonBg = ColoringCache.getAttrResourceId(context, 56);

        AppPreferences.applyTextSize(context, view);

        // Every row but the last gets historyButtonBg and the last gets lastTrendButtonBg; with 5
        // items, positions 0 to 3 take the first and position 4 the second.
        if (position < this.getCount() - 1) {
            view.setBackgroundResource(historyButtonBg);
        } else {
            view.setBackgroundResource(lastTrendButtonBg);
        }
        // Padding is cleared after the background change, because a background drawable can bring
        // its own padding and replace the view's.
        view.setPadding(0, 0, 0, 0);

        final SearchHistoryItem item = (SearchHistoryItem) this.getItem(position);
        final TextView textView = (TextView) view.findViewById(R.id.tab_search_history_item_text);
        final String keyword = item.getKeyword();
        // A null keyword is shown as a literal placeholder rather than left blank.
        textView.setText(keyword == null ? "[null]" : keyword);
        if (item.getType() == SearchType.TREND && position == this.getCount() - 1) {
            textView.setBackgroundResource(lastTrendButtonBg);
        } else {
            textView.setBackgroundResource(trendButtonBg);
        }
        // Non-trend rows get a third of the standard left and right padding, using integer
        // division, so 16px becomes 5px. Trend rows, which have no icons, are reset to the full
        // values below.
        int lp = res.getDimensionPixelSize(R.dimen.simple_list_item_padding_left) / 3;
        int rp = res.getDimensionPixelSize(R.dimen.simple_list_item_padding_right) / 3;
        final int tp = res.getDimensionPixelSize(R.dimen.simple_list_item_padding_top);
        final int bp = res.getDimensionPixelSize(R.dimen.simple_list_item_padding_bottom);
        if (item.getType() == SearchType.TREND) {
            lp = res.getDimensionPixelSize(R.dimen.simple_list_item_padding_left);
            rp = res.getDimensionPixelSize(R.dimen.simple_list_item_padding_right);
        }
        textView.setPadding(lp, tp, rp, bp);
        // The listener captures this call's position and is replaced on every bind, so a reused
        // view never reports the position of an earlier item.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                clickListener.onClick(position);
            }
        });

        final ImageView putImage = (ImageView) view.findViewById(R.id.tab_search_history_item_put);
        // While GONE the icon takes no clicks, so its old listener is simply left in place.
        if (item.getType() == SearchType.TREND) {
            putImage.setVisibility(View.GONE);
        } else {
            putImage.setVisibility(View.VISIBLE);
            // Only the last row's icon takes putButtonBg; the others share trendButtonBg with the
            // text.
            if (position == this.getCount() - 1) {
                putImage.setBackgroundResource(putButtonBg);
            } else {
                putImage.setBackgroundResource(trendButtonBg);
            }
            putImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    putListener.onPut(position);
                }
            });
        }
        final ImageView deleteImage = (ImageView)
            view.findViewById(R.id.tab_search_history_item_delete);
        if (item.getType() == SearchType.TREND) {
            deleteImage.setVisibility(View.GONE);
        } else {
            deleteImage.setVisibility(View.VISIBLE);
            // The same last-row rule as the put icon, with deleteButtonBg.
            if (position == this.getCount() - 1) {
                deleteImage.setBackgroundResource(deleteButtonBg);
            } else {
                deleteImage.setBackgroundResource(trendButtonBg);
            }
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    deleteListener.onDelete(position);
                }
            });

        }
        return view;
    }
}
