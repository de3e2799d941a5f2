/*
 * Search targets, each tied to the id of the button that selects it in the search tab layout;
 * getButtonId returns that id.
 */
package jp.norrato.jigtwi.android.search;

import jp.norrato.jigtwi.android.R;

/**
 * 検索時の検索対象
 * 
 */
public enum SearchType {
    TWEET(R.id.tab_search_tweet_button), TREND(R.id.tab_search_trend_button), USER(
            R.id.tab_search_user_button), WEB(R.id.tab_search_web_button);

    private int buttonId;

    private SearchType(int id) {
        buttonId = id;
    }

    public final int getButtonId() {
        return buttonId;
    }
}
