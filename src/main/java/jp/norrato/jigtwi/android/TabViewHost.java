/*
 * The contract that tab pages and tasks use to reach the screen hosting them. It covers tab lookup
 * and switching, timeline inserts and appends, accounts, dialogs, scrolling, reloading, streaming,
 * saved state and settings. Because it extends StreamStateListener, every host must implement that
 * interface as well.
 */
package jp.norrato.jigtwi.android;

import android.content.Context;

import java.util.Map;

import jp.norrato.jigtwi.android.compose.DirectMessageDialog;
import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.profile.TabProfile;
import jp.norrato.jigtwi.android.timeline.ConnectionState;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.tweetdetail.TweetAction;
import jp.norrato.jigtwi.android.twitter.Account;

public interface TabViewHost extends StreamStateListener {
    /**
     * setDialog is overloaded for the tweet-sending and direct-message dialogs, and getDialog
     * returns the direct-message one.
     */
    void setDialog(TweetSendingDialog tweetSendingDialog);

    void addItem(UriCallback uriCallback);

    void addTab(TabItem tabItem);

    void appendTimeline(TimelineElement timelineElement, TweetAction tweetAction);

    void clearCache();

    Context getApplicationContext();

    Account getAccount(long id);

    DirectMessageDialog getDialog();

    int getCurrentTab();

    TweetSendingDialog getCurrentTabType();

    Map getSettings();

    /**
     * Tabs can be looked up two ways: by index here, or by id together with a TabType below.
     */
    TabItem getTab(int i);

    TabItem getTab(long id, TabType tabType);

    TabProfile getProfileTab();

    void insertElement(int i, TimelineElement timelineElement);

    void insertItem(UriCallback uriCallback, int i);

    boolean isAccountSet();

    boolean isActive();

    boolean isFinishing();

    boolean isPaused();

    boolean isTabOpen(Long id);

    void reload();

    void removeAccount(long id);

    void removeItem(UriCallback uriCallback);

    void removeItemAt(UriCallback uriCallback, int i);

    void restoreState();

    void saveState();

    void scrollToBottom();

    void scrollToTop();

    void setCurrentTab(int i);

    void setDialog(DirectMessageDialog directMessageDialog);

    void startReloadAnimationOfPages(boolean loading);

    void setTimelineAdapter(ConnectionState state);

    void updateUnreadCount(TimelineType timelineType);

    void showMenu2();

    void showMessage(String str);

    void showProgress();

    void startStreaming();

    void stopStreaming();

    /**
     * These signatures match Activity's moveTaskToBack, isFinishing and getApplicationContext, so
     * an Activity host satisfies them by inheritance.
     */
    boolean moveTaskToBack(boolean nonRoot);

    void quit();
}
