/*
 * Routes a tapped link from tweet text by its AutoLinkType. A URL opens an image viewer for image
 * pages, an in-app tweet view when a status id is found, or else the browser. A user mention opens
 * a popup menu of per-user actions, a hashtag opens a search tab, and a phone number opens the
 * dialer. A Callback given through handleLinkWithCallback is kept in a field, and each branch
 * calls its onDone once its action has started. The account id and listType are passed into every
 * timeline or dialog created here.
 */
package jp.norrato.jigtwi.android.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.compose.DirectMessageDialog;
import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.compose.TweetType;
import jp.norrato.jigtwi.android.imgview.ProgressImageDialog;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.profile.ProfileLoadingDialog;
import jp.norrato.jigtwi.android.tweetdetail.TweetLoadingDialog;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.AutoLinkType;
import jp.norrato.jigtwi.android.twitter.DummyUser;
import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.MediaUrl;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.util.TweetIdParser;

public final class LinkHandler2 implements LinkHandler {

    /**
     * Used to load strings and start activities. The confirm branches also cast it to
     * TabViewActivity, so those menu actions need that activity as the context.
     */
    Context context;
    TabViewHost host;
    Account account;
    /**
     * Passed unchanged into each timeline, tweet dialog and profile dialog created by this
     * handler.
     */
    int listType;
    
    /**
     * Holds the current confirm dialog so that its own click listener can dismiss it. Each new
     * confirmation replaces it.
     */
    AppDialog dialog;
    ProgressImageDialog imageDialog;
    ProfileLoadingDialog profileDialog;
    SubMenuDialog userMenu;
    
    /**
     * Stays set across calls, because processLink only fills it when it is null. A callback from
     * handleLinkWithCallback is reused for later links until clearCallback resets it.
     */
    Callback callback;
    
    public LinkHandler2(Context ctx, TabViewHost host, Account account, int listType) {
        context = ctx;
        this.host = host;
        this.account = account;
        this.listType = listType;
    }
    
    public final void clearCallback() {
        callback = null;
    }
    
    /**
     * Stores the callback before delegating, so the branches of processLink report completion to
     * it.
     */
    public final void handleLinkWithCallback(AutoLinkType type, String text, 
            String expandedUrl, String originalUrl, View anchor, Callback callback) {
        this.callback = callback;
        processLink(type, text, expandedUrl, originalUrl, anchor);
    }
    
    @Override
    public final void processLink(AutoLinkType type, final String text, 
            String expandedUrl, String originalUrl, View anchorView) {
        // A no-op default lets the branches call onDone without null checks. The default stays in
        // the field after this call returns.
        if (callback == null) {
            callback = new Callback() {
                @Override
                public void onDone() {
                }
            };
        }
        DebugLog.verbose(type, text);
        
        if (type == AutoLinkType.URL) {
            // Image pages open in the image dialog, and the method returns at once without calling
            // onDone.
            if (MediaUrl.isImagePage(expandedUrl)) {
                imageDialog = new ProgressImageDialog(context, 
                        account, host, expandedUrl, originalUrl);
                if (imageDialog != null) { imageDialog.show(); }
                return;
            } 

            // A status link is looked for in text first and then in expandedUrl. If one is found, it
            // opens in-app instead of in the browser.
            String tweetId = TweetIdParser.extractTweetId(text);
            if (tweetId == null) { tweetId = TweetIdParser.extractTweetId(expandedUrl); }
            if (tweetId != null) {
                // Any failure while parsing the id or showing the dialog is ignored, for example a
                // digit string too large for a long. onDone still runs, and the browser is not
                // opened.
                try {
                    long id = Long.parseLong(tweetId);
                    TweetLoadingDialog tweetDialog = new TweetLoadingDialog(context, 
                            host, account, listType, id);
                    tweetDialog.show();
                } catch (Exception e) {
                }
                callback.onDone();
                return;
            }

            // When originalUrl is present, it takes priority over text as the browser target.
            String url = (originalUrl == null ? text : originalUrl);
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // startActivity needs this flag when the context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityLifecycleHook.logEvent("OPEN_BROWSER");
            try {
                // If no app can handle the URI, the error is only logged, and onDone is still
                // called.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DebugLog.logException(e);
            }
            callback.onDone();

        } else if (type == AutoLinkType.USER) {
            // text is expected to start with '@', and its first character is dropped. An empty text
            // throws here.
            final String screenName = text.substring(1);
            final DummyUser dummyUser = new DummyUser(screenName);
            final List<SubMenuItem> items = new ArrayList<SubMenuItem>();
            // Example: for text "@alice", screenName is "alice", the menu is titled "@alice", and
            // a tweet draft starts with "@alice ".
            items.add(new SubMenuItem(UserMenuAction.SHOW_TL, context.getString(
                    R.string.usersubmenu_timeline, screenName), R.drawable.sub_home_ic));
            items.add(new SubMenuItem(UserMenuAction.SHOW_PROFILE, context.getString(
                    R.string.usersubmenu_profile, screenName), R.drawable.sub_prof_ic));
            items.add(new SubMenuItem(UserMenuAction.SEND_TWEET, context.getString(
                    R.string.usersubmenu_tweet, screenName), R.drawable.sub_tweet_ic));
            items.add(new SubMenuItem(UserMenuAction.SEARCH_TO_USER_TWEET, context.getString(
                    R.string.usersubmenu_search_tweet, screenName), R.drawable.sub_sear_ic));
            // If a submenu is already showing, this tap does nothing and onDone is not called.
            if (! SubMenuDialog.isShown()) {
                userMenu = new SubMenuDialog(context, "@" + screenName, items, 
                        new AdapterView.OnItemClickListener() {
                    
                    @Override
                    public void onItemClick(AdapterView parent, View v, int position, long id) {
                        // position is looked up in the same items list that was handed to the
                        // dialog, so each row maps to its payload.
                        final SubMenuItem item = items.get(position);
                        final SubMenuPayload payload = item.getPayload();
                        if (payload == UserMenuAction.SHOW_TL) {
                            // The timeline of a muted user is not opened. Instead, the unmute
                            // dialog receives the callback, and calling onDone is left to that
                            // dialog.
                            if (MuteEntry.isUserMuted(context, account.getId(), dummyUser)) {
                                MuteEntry.createUnmuteDialogForCallback(callback, 
                                        context, host, listType, account.getId(), dummyUser).show();
                            } else {
                                TweetTimeline timeline = new TweetTimeline(account.getId(), listType, 
                                        context, TimelineType.USER_TL, dummyUser);
                                host.addTab(timeline);
                                callback.onDone();
                            }
                            
                        } else if (payload == UserMenuAction.SHOW_PROFILE) {
                            profileDialog = new ProfileLoadingDialog(context, host, account, 
                                    listType, dummyUser);
                            profileDialog.show();
                            callback.onDone();
                            
                        } else if (payload == UserMenuAction.SEND_TWEET) {
                            final TweetSendingDialog tweetDialog = 
                                new TweetSendingDialog(context, host, account, 
                                        "@" + screenName + " ", TweetType.TO_USER);
                            // When host.isActive() is true, a confirmation is shown first. The
                            // compose dialog opens, and onDone runs, only if the pressed button's
                            // tag equals the DialogButton.YES string.
                            boolean isShown = host.isActive();
                            if (isShown) {
                                dialog = ((TabViewActivity) context).showConfirmDialog(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v.getTag().equals(DialogButton.YES.toString())) {
                                            host.setDialog(tweetDialog);
                                            tweetDialog.show();
                                            callback.onDone();
                                        }
                                        // Every button press closes the confirm dialog, whatever
                                        // the choice.
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                host.setDialog(tweetDialog);
                                tweetDialog.show();
                                callback.onDone();
                            }
                            
                        } else if (payload == UserMenuAction.SEND_DM) {
                            final DirectMessageDialog dmDialog = 
                                new DirectMessageDialog(
                                        context, host, account, dummyUser);
                            // Here the confirmation depends on host.isPaused(). On YES it also
                            // calls host.showMenu2 before showing the DM dialog.
                            boolean isPaused = host.isPaused();
                            if (isPaused) {
                                dialog = ((TabViewActivity) context).showDmSendConfirm(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v.getTag().equals(DialogButton.YES.toString())) {
                                            host.showMenu2();
                                            host.setDialog(dmDialog);
                                            dmDialog.show();
                                            callback.onDone();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                host.setDialog(dmDialog);
                                dmDialog.show();
                                callback.onDone();
                            }
                        } else if (payload == UserMenuAction.SEARCH_TO_USER_TWEET) {
                            // For screenName "alice" the search keyword is "to:alice". description
                            // is the localized label for the new tab.
                            final String keyword = "to:" + screenName;
                            String description = context.getString(
                                    R.string.tab_timeline_bar_search_to_user_tweet, screenName);
                            TweetTimeline toTimeline = new TweetTimeline(
                                    account.getId(), listType, context, keyword, description);
                            host.addTab(toTimeline);
                            callback.onDone();
                        }
                        // Runs after every item click, so the menu closes even when it hands off
                        // to a confirm or unmute dialog.
                        userMenu.dismiss();
                    }
                }, anchorView);
                userMenu.show();
            }
            
        } else if (type == AutoLinkType.HASHTAG) {
            // text is passed unchanged as both the message and the search query.
            ActivityLifecycleHook.logEvent("SEARCH_HASHTAG", text);
            host.showMessage(text);
            TweetTimeline timeline = 
                new TweetTimeline(account.getId(), listType, context, text);
            host.addTab(timeline);
            callback.onDone();
            
        } else if (type == AutoLinkType.TEL) {
            // The tapped text is normalized by TextUtil before it is put into a tel: URI.
            String phoneNumberStr = TextUtil.normalizePhoneNumber(text);
            DebugLog.verbose("phoneNumberStr = " + phoneNumberStr);
            
            final Uri uri = Uri.parse("tel:" + phoneNumberStr);
            // ACTION_DIAL opens the dialer with the number filled in, but it does not place the
            // call.
            final Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DebugLog.logException(e);
            }
            // onDone runs even when no dialer activity was found.
            callback.onDone();
        }
    }
}
