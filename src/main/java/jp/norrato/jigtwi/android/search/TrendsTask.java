/*
 * Fetches trends for one fixed place on a background thread, saves them as search history and
 * records the fetch time on the account. It then updates TabSearch on the UI thread. fetchTrends
 * keeps any failure in error and wraps non-Twitter exceptions in a TwitterException. It returns
 * null on failure so that onPostExecute can show the error. onPostExecute stops the loading
 * display and reloads history if the search tab is active, then either reports the error or
 * refreshes trend visibility, the history view and the title.
 */
package jp.norrato.jigtwi.android.search;

import android.os.AsyncTask;

import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.TwitterException;

/**
 * トレンド情報取得タスク
 * 
 */
final class TrendsTask extends AsyncTask<Void, Void, Trend[]> {
    final TabSearch searchTab;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs those in that order and
     * makes the write visible to the UI thread.
     */
    private TwitterException error = null;

    TrendsTask(TabSearch st) {
        super();
        searchTab = st;
    }

    protected final Trend[] doInBackground(Void... params) {
        return fetchTrends();
    }

    @Override
    protected final void onPostExecute(Trend[] result) {
        // Trend loading is stopped before the result is checked, so the indicator ends on failure
        // as well as on success.
        DebugLog.verboseMark();
        // トレンド情報更新終了
        TabSearch.stopTrendLoading(searchTab);

        if (searchTab.isSearchTabActive()) {
            searchTab.reloadHistory();
        }

        // A null result with no error comes from getTrends returning null rather than from a
        // caught exception; in that case nothing is shown.
        if (result == null) {
            if (error != null) {
                // The error appears only if the user is still on the search tab with the trend
                // type selected.
                if (searchTab.isSearchTabActive() && searchTab.isTrendType()) {
                    searchTab.showTrendsError(error);
                }
            }
            return;
        }

        searchTab.updateTrendVisibility();
        searchTab.refreshHistoryView();
        // The title message is shown only while the trend search type is active.
        if (searchTab.isSearchTabActive() && searchTab.isTrendType()) {
            ((TabViewActivity) searchTab.context).showTitleMessage(TabSearch.trendTitle(searchTab));
        }
    }

    /**
     * トレンド情報更新
     * 
     * @return 更新に成功した場合はnull以外、失敗したらnull
     */
    private Trend[] fetchTrends() {
        DebugLog.verboseMark();
        Trend[] trends = null;
        try {
            Trends trendCollection = this.searchTab.getTwitter().getPlaceTrends(23424856);
            // The trends are saved before the null check below, so saveTrends gets whatever
            // getTrends returned.
            SearchHistoryItem.saveTrends(this.searchTab.context, trendCollection.getTrends());

            trends = trendCollection.getTrends();
            if (trends != null) {
                // 検索履歴を再読み込みして・新しいトレンド文字列を読み込む
                this.searchTab.reloadHistory();

                // トレンド取得時刻を保存
                Account account = this.searchTab.getAccount();
                // The fetch time is recorded only after a non-null trend array arrived.
                account.setLastGetTrendTime(System.currentTimeMillis());
                account.updateIfStored(this.searchTab.context);
            }
            return trends;
        } catch (TwitterException e) {
            DebugLog.logException(e);
            error = e;
            return null;
        } catch (Exception e) {
            DebugLog.logException(e);
            // Other exceptions are wrapped so that onPostExecute has only TwitterException to
            // show.
            error = new TwitterException(e.getMessage());
            return null;
        }
    }
   
}
