package jp.norrato.jigtwi.android.lists;

import twitter4j.TwitterException;

/**
 * リスト作成処理用リスナ.
 *
 */
public interface CreateListListener
{
  /**
   * 作成成功時.
   */
  void onSuccess();

  /**
   * エラー時処理
   * @param e
   */
  void onError(final TwitterException e);
  
}
