package jp.norrato.jigtwi.android.lists;

import twitter4j.TwitterException;

/**
 * リスト処理リスナ.
 *
 */
public interface ListActionListener
{
  /**
   * エラー時処理
   * @param e
   */
  void onError(final TwitterException e);
  
}
