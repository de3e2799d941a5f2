/*
 * Tab page that lists the Twitter lists stored for the tab's user id and lets the user open,
 * create, edit and delete them. setupContent wires the create button and the row click and row
 * menu listeners, then fills the ListView from stored SavedUserList data or starts LoadListsTask
 * to fetch them. Row menus are built by buildActions and handled by onAction, which opens
 * timeline, member or profile views or runs the edit and delete dialogs. A successful create
 * triggers a reload, and a successful edit is written back through updateList, which saves the
 * lists and rebuilds the content.
 */
package jp.norrato.jigtwi.android.lists;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabPage;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.profile.ProfileLoadingDialog;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.DummyUser;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.users.UsersTab;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ListScrollController;
import jp.norrato.jigtwi.android.view.ProgressDialog2;
import jp.norrato.jigtwi.android.view.ScrollPositionHandler;

import twitter4j.TwitterException;
import twitter4j.UserList;

public class TabLists extends TabPage implements ScrollPositionHandler
{
  // UI
  ListView listView;
  /**
   * Loaded by setupContent for the tab's user id; updateList edits entries in place and saves the
   * whole list.
   */
  List lists;
  /**
   * Shared by all of this page's error dialogs, so each dismiss listener closes whichever dialog
   * was shown last.
   */
  AppDialog itemDialog;
  
  protected ProfileLoadingDialog profileDialog;
  protected CreateListDialog createListDialog;
  protected EditListDialog editListDialog;
  protected AppDialog deleteConfirmDialog;
  protected ProgressDialog2 progressDialog;
  
  protected OnListClickListener itemClickListener;
  protected OnListMenuListener itemActionListener;
  /**
   * The row-action popup; onAction dismisses it after handling an action.
   */
  SubMenuDialog actionPopup;
  /**
   * コンストラクタ.
   * @param context
   */
  public TabLists(final Context context)
  {
    super(context);
  }

  /**
   * コンストラクタ.
   * @param context
   * @param attrs
   */
  public TabLists(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * コンストラクタ.
   * @param context
   * @param attrs
   * @param defStyle
   */
  public TabLists(final Context context, final AttributeSet attrs, final int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onFinishInflate()
  {
  }

  /**
   * {@inheritDoc}
   * コンストラクタとViewマッピングとかが終了したので、初期コンテンツを準備.
   */
  @Override
  public final void setupContent()
  {
    loadImage();
    
    findViewById(R.id.tab_lists_create_button).setOnClickListener(new OnClickListener() {
      @Override
      public final void onClick(View v) {
        // A new dialog is built on each press, with a listener that reloads the lists on success
        // and turns an API error into a message.
        createListDialog = new CreateListDialog(context, tabHost, getAccount(), 
            new CreateListListener() {
              @Override
              public final void onSuccess() {
                refresh();
              }
              @Override
              public final void onError(TwitterException e) {
                // The base message gets at most one detail text, chosen by the first matching
                // phrase in the Twitter error; for example, an error mentioning the 20-list limit
                // gives the base text followed by the limit text, while an unmatched error shows
                // the base text alone.
                String message = context.getString(R.string.dialog_message_error_create_list);
                if (TwitterHelper.hasMessage(e, "A user can't have more than 20 lists")) {
                  message += context.getString(R.string.dialog_message_error_create_list_limit);
                } else if (TwitterHelper.hasMessage(e, "A list's description can't be more than 100 characters")) {
                  message += context.getString(R.string.dialog_message_error_list_description_too_long);
                } else if (TwitterHelper.hasMessage(e, "A list's name can't be '")) {
                  message += context.getString(R.string.dialog_message_error_list_name_can_not_be_word);
                } else if (TwitterHelper.hasMessage(e, "A list's name must start with a letter")) {
                  message += context.getString(R.string.dialog_message_error_list_name_must_start_with_a_letter);
                } else if (TwitterHelper.hasMessage(e, "A list's name can't be more than 25 characters long")) {
                  message += context.getString(R.string.dialog_message_error_list_name_too_long);
                } 
                View.OnClickListener listener = new View.OnClickListener() {
                  public void onClick(View v) {
                    itemDialog.dismiss();
                  }
                };
                itemDialog = DialogFactory.newErrorDialog(context, message, listener);
                itemDialog.show();
              }
            });
        createListDialog.show();
      }
    });
    
    listView = (ListView)findViewById(R.id.tab_lists_list);
    listView.setScrollingCacheEnabled(false);
    
    // リスト末尾のフッタ
    if (listView.getFooterViewsCount() == 0) {
      View progress = LayoutInflater.from(context).inflate(R.layout.list_transparent_footer, null);
      // Passing false makes the footer unselectable.
      listView.addFooterView(progress, null, false);
    }
    itemClickListener = new OnListClickListener() {
      public void onItemClick(int position) {
        int type = tabInfo.getType();
        UserList item = (UserList)listView.getAdapter().getItem(position);
        // Clicking a row opens that list's timeline in a new tab, using the tab's type and user
        // id.
        tabHost.addTab(new TweetTimeline(tabInfo.getId2(), type, context, item));
      }
    };
    itemActionListener = new OnListMenuListener() {
      public void onMenuClick(int position, View view) {
        final SavedUserList item = (SavedUserList)listView.getAdapter().getItem(position);
        
        // The menu items are built per row, because the choices depend on whether the list belongs
        // to this tab's user.
        final List list = buildActions(item);
        AdapterView.OnItemClickListener popupMenuListener = new AdapterView.OnItemClickListener() {
          public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
            // Here the position is the popup row, which maps back to the SubMenuItem built for it.
            final SubMenuItem menuItem = (SubMenuItem)list.get(position);
            SubMenuPayload action = menuItem.getPayload();
            onAction(action, item);
          }
        };

        // Only one action popup is shown at a time; a press while one is showing is ignored.
        if (!SubMenuDialog.isShown()) {
          actionPopup = new SubMenuDialog(context, getString(R.string.tab_lists_action), list, popupMenuListener, view);
          actionPopup.show();
        }
      }
    };
    // Stored lists are read on every call, but they are shown directly only if the account has
    // already fetched its lists; otherwise LoadListsTask is started.
    lists = SavedUserList.findByUserId(context, tabInfo.getId2());
    if (getAccount().isListsFetched()) {
      // すでに取得済み
      UserListAdapter adapter = new UserListAdapter(context, lists, itemClickListener, itemActionListener);
      listView.setAdapter(adapter);
    } else {
      new LoadListsTask(this).execute();
    }
  }
  
  protected final List buildActions(final SavedUserList item)
  {
    boolean fromMyList = false;
    long userid = tabInfo.getId2();
    // A list counts as the user's own when its owner id equals the tab's user id.
    if (item.getUserId() == userid) {
      // 自分のリストなら「編集・削除」も表示
        fromMyList = true;
    }
    // 選択肢メニューを作る
    List list = new ArrayList();
    // Own lists get ListMenuAction payloads (members, edit, delete), and other lists get
    // ListScreenType payloads (members, owner profile); onAction tells them apart by identity.
    if (fromMyList) {
      list.add(new SubMenuItem(ListMenuAction.USER_LIST, 
          getString(R.string.tab_lists_action_show_user_list), R.drawable.sub_registrant_ic));
      list.add(new SubMenuItem(ListMenuAction.EDIT, 
          getString(R.string.tab_lists_action_edit), R.drawable.sub_listediting_ic));
      list.add(new SubMenuItem(ListMenuAction.DELETE, 
          getString(R.string.tab_lists_action_delete), R.drawable.sub_listdelete_ic));
      
    } else {
      list.add(new SubMenuItem(ListScreenType.USER_LIST, 
          getString(R.string.tab_lists_action_show_user_list), R.drawable.sub_registrant_ic));
      list.add(new SubMenuItem(ListScreenType.PROFILE, 
          getString(R.string.tab_lists_action_show_profile, item.getScreenName2()), R.drawable.sub_prof_ic));
    }
    return list;
  }

  /**
   * メニューを表示した後のアクション時処理
   * @param action
   * @param item
   */
  protected final void onAction(final SubMenuPayload action, final SavedUserList item)
  {
    DebugLog.verboseMark();
    int type = tabInfo.getType();
    Account account = this.getAccount();
    long userid = tabInfo.getId2();
    // Payloads are compared with ==, so each branch matches only the exact constant that
    // buildActions stored.
    if (action == ListMenuAction.SHOW_TL) {
      // リスト画面を追加で開く
      tabHost.addTab(new TweetTimeline(userid, type, context, item));
    } else if (action == ListMenuAction.USER_LIST) {
      tabHost.addTab(new UsersTab(userid, type, context, item));
    } else if (action == ListMenuAction.EDIT) { // 編集
      // On success, the edited list returned by the API is merged into the stored lists; on
      // failure, a base message plus one matched detail is shown.
      ListUpdateCallback callback = new ListUpdateCallback() {
        public final void onSuccess(final UserList userList) {
          updateList(userList);
        }
        public final void onError(final TwitterException e) {
          String message = context.getString(R.string.dialog_message_error_edit_list);
          // A not-found error is checked first, and its detail text is the same one used for
          // delete failures.
          if (TwitterHelper.isUserNotFound(e)) {
            message += context.getString(R.string.dialog_message_error_list_not_found_update);
          } else if (TwitterHelper.hasMessage(e, "A list's description can't be more than 100 characters")) {
            message += context.getString(R.string.dialog_message_error_list_description_too_long);
          } else if (TwitterHelper.hasMessage(e, "A list's name can't be '")) {
            message += context.getString(R.string.dialog_message_error_list_name_can_not_be_word);
          } else if (TwitterHelper.hasMessage(e, "A list's name must start with a letter")) {
            message += context.getString(R.string.dialog_message_error_list_name_must_start_with_a_letter);
          } else if (TwitterHelper.hasMessage(e, "A list's name can't be more than 25 characters long")) {
            message += context.getString(R.string.dialog_message_error_list_name_too_long);
          } 
          View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
              itemDialog.dismiss();
            }
          };
          itemDialog = DialogFactory.newErrorDialog(context, message, listener);
          itemDialog.show();
        }
      };
      // リスト編集ダイアログ
      editListDialog = new EditListDialog(context, tabHost, account, callback, item);
      editListDialog.show();
      
    } else if (action == ListMenuAction.DELETE) { // 削除
      // 確認ダイアログあり
      final Resources resources = context.getResources();
      String message = resources.getString(R.string.dialog_list_delete_confirm);
      deleteConfirmDialog = DialogFactory.newConfirmDialog(context, message, 
          new View.OnClickListener() {
            public final void onClick(View v) {
              // The tag of the pressed button tells yes from no; only yes starts the delete with a
              // progress dialog.
              if (v.getTag().equals(DialogButton.YES.toString())) {
                // リスト削除処理
                String message = resources.getString(R.string.progress_delete_list);
                progressDialog = new ProgressDialog2(context, message);
                progressDialog.show();
                
                new DeleteListTask(TabLists.this, item, new ListErrorCallback() {
                  public final void onError(TwitterException e) {
                    String message = context.getString(R.string.dialog_message_error_delete_list);
                    if (TwitterHelper.isUserNotFound(e)) {
                      message += context.getString(R.string.dialog_message_error_list_not_found_update);
                    } 
                    View.OnClickListener listener = new View.OnClickListener() {
                      public void onClick(View v) {
                        itemDialog.dismiss();
                        // The progress dialog stays up behind the error dialog and is closed
                        // together with it.
                        progressDialog.dismiss();
                      }
                    };
                    itemDialog = DialogFactory.newErrorDialog(context, message, listener);
                    itemDialog.show();
                  }
                }).execute();
              }
              // Cleared for either answer once the confirm dialog has been handled.
              deleteConfirmDialog = null;
            }
          });
      deleteConfirmDialog.show();
    } else if (action == ListScreenType.SHOW_TL) { // リストのTLを開く
      // リスト画面を追加で開く
      tabHost.addTab(new TweetTimeline(userid, type, context, item));
    }  else if (action == ListScreenType.USER_LIST) {// リストのユーザー一覧を開く
      tabHost.addTab(new UsersTab(userid, type, context, item));
    } else if (action == ListScreenType.PROFILE) {
      /*
       * ユーザプロフィールダイアログ表示
       */
      profileDialog = new ProfileLoadingDialog(context, tabHost, account, 
          type, new DummyUser(item.getScreenName2()));
      profileDialog.show();
    }
    // Runs after every branch, including when no branch matches.
    if (actionPopup != null) actionPopup.dismiss();
  }
  
  /**
   * ページ開始時処理.
   */
  @Override
  public final void onCreatePage()
  {
    // Always fetches again, whatever the fetched flag that setupContent checks.
    new LoadListsTask(this).execute();
  }

  /**
   * リストを再読み込み.
   */
  public final void refresh()
  {
    // Reloading uses the same fetch as page start.
    onCreatePage();
  }
  
  /**
   * リスト更新後に呼ばれる
   * @param list
   */
  public final void updateList(final UserList list)
  {
    long userId = tabInfo.getId2();
    // Matches by list id; if no stored list has that id, nothing is saved or redrawn.
    for (Iterator it = lists.iterator() ; it.hasNext() ; ) {
      UserList current = (UserList)it.next();
      if (current.getId() == list.getId()) {
        SavedUserList userList = (SavedUserList)current;
        userList.setName(list.getName());
        userList.setDescription(list.getDescription());
        userList.setPublicFlag(list.isPublic());
        // All stored lists for the tab's user id are saved again, not just the changed one.
        SavedUserList.saveAll(context, userId, lists);
        // Rebuilds the page, which reloads the lists from storage and attaches the listeners and
        // adapter again.
        setupContent();
        return;
      }
    }
  }

  /**
   * ページ終了時処理.
   */
  @Override
  public final void onStopPage()
  {
    // 表示位置の保存
    new ListScrollController(super.tabInfo, listView).onStopPage();
  }

  /**
   * ページ再開時処理.
   */
  @Override
  public final void onStartPage()
  {
    // スクロールの復帰
    new ListScrollController(super.tabInfo, listView).onStartPage();
  }

  /**
   * ビュー初期化回収.
   */
  @Override
  public final void recycle()
  {
  }

  /**
   * リスト取得エラーの文言. エラー詳細の前に付ける.
   */
  final String getErrorPrefix()
  {
    // This getter and the two other error getters below all return the same text.
    return getString(R.string.tab_lists_get_error);
  }

  /**
   * API制限中の文言. args[0] は制限中のAPIの名前.
   */
  final String getRateLimitExceededMessage(final Object[] args)
  {
    // The caller's arguments fill the placeholders of the rate-limit resource.
    return getString(R.string.dialog_message_error_rate_limit, args);
  }

  /**
   * API制限中の文言に埋め込むAPIの名前.
   */
  final String getRateLimitMessageArg()
  {
    // The name of the lists API to place in the rate-limit message.
    return getString(R.string.tab_lists_api_limit_name);
  }

  /**
   * Twitterのエラーでリスト取得に失敗した時の文言.
   */
  final String getErrorFetchFailedMessage()
  {
    return getString(R.string.tab_lists_get_error);
  }

  /**
   * その他のエラーで結果が得られなかった時の文言.
   */
  final String getNoResultMessage()
  {
    return getString(R.string.tab_lists_get_error);
  }
}
