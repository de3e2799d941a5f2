/*
 * A search tab element that holds the chosen search type (TWEET at first) and the keyword (empty
 * at first) for other code to read and change. Its layout is tab_search. refresh reapplies the
 * text-size preference to the tab's view when there is one, and stop passes the event on to the
 * registered SearchCallback.
 */
package jp.norrato.jigtwi.android.search;

import android.content.Context;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabItem;
import jp.norrato.jigtwi.android.pref.AppPreferences;

/**
 * 検索のタブ要素
 * 
 */
public final class SearchTab extends TabItem {
    private SearchType type2 = SearchType.TWEET;
    private String keyword = "";
    private SearchCallback listener;

    public SearchTab(long userId, int searchTabPos, Context cntx) {
        super(userId, searchTabPos, cntx);
    }

    /**
     * 検索対象
     * 
     * @param sType
     *            SearchTypeの一種
     */
    public final void setType(SearchType sType) {
        type2 = sType;
    }

    public final SearchType getType2() {
        return type2;
    }

    public final void setKeyword(String str) {
        keyword = str;
    }

    public final String getKeyword() {
        return keyword;
    }

    public final void setListener(SearchCallback searchSelectL) {
        listener = searchSelectL;
    }

    @Override
    public final void refresh() {
        // Skipped while view is still null, so refresh before the view exists does nothing.
        if (view != null) {
            AppPreferences.applyTextSize(context, view);
        }
    }

    @Override
    public final void stop() {
        // With no listener set, stopping the tab has no effect.
        if (listener != null) {
            listener.onSelect();
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.tab_search;
    }

}
