/*
 * Integer codes for adding a user to a list or removing one, as passed to UserListMemberTask.
 */
package jp.norrato.jigtwi.android.lists;

/**
 * リストメンバー動作タイプ.
 *
 */
public final class ListMemberAction
{
  /** メンバー追加. */
  public static final int MEMBER_ADD = 1;
  /** メンバー削除. */
  public static final int MEMBER_DELETE = 2;
  
  private static final int[] VALUES = {MEMBER_ADD, MEMBER_DELETE};
  protected ListMemberAction() {}
}
