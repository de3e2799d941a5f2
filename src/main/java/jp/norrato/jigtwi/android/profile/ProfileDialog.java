/*
 * Shows a user's profile and lets the signed-in account follow, block, mute or list that user. The
 * constructor builds the views, uses a cached relationship when one exists or else starts
 * RelationshipLoadTask, and wires each button to its listener. Follow and block go through
 * performRelationAction and performBlockAction, which set actionPending and start a background
 * task. Those tasks, mute changes and image loads all end in refreshViews, which redraws the
 * dialog from the user, the relationship and actionPending. Menus and message dialogs are kept in
 * package fields so the listener classes can dismiss them.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.mute.MuteOption;
import jp.norrato.jigtwi.android.mute.TabMute;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.AutoLinkType;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.util.SpanUtil;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.BaseDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import jp.norrato.jigtwi.android.view.LinkHandler;
import jp.norrato.jigtwi.android.view.LinkHandler2;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * プロフィールダイアログ
 */
public final class ProfileDialog extends BaseDialog
        implements LinkHandler {
    /** ツイッタアカウント情報。 */
    Account account;

    /** タブ番号。 */
    private int tabIndex;

    /** ユーザ情報。 */
    User user;

    /** フレンドシップ情報。 */
    ProfileRelationship relationship;

    /** アクションの処理中フラグ。 */
    boolean actionPending = false;

    /** アクションボタン。 */
    private Button actionButton;

    /** フォローボタン。 */
    private Button followButton;

    /** プログレスバー。 */
    private ProgressBar progressBar;

    /** アクションアイコン。 */
    private ImageView actionIcon;

    /** アクションテキスト。 */
    private TextView actionText;

    /** ミュートアイコンのview */
    private View muteView;

    /** Twitbirdボタン。 */
    private ImageButton twitbirdButton;

    /** その他の操作メニュー。 */
    SubMenuDialog actionMenu;

    /** リスト追加のメニュー。 */
    SubMenuDialog addListMenu;

    /** ミュートメニュー。 */
    protected SubMenuDialog muteMenu;

    /** 確認ダイアログ。 */
    protected AppDialog muteConfirmDialog;

    /** タイムラインのホスト。 */
    TabViewHost timelineHost;

    /** メッセージ画面。 */
    protected AppDialog messageDialog;

    /** アイコン画像の読み込みコールバック。 */
    ImageLoadCallback imageCallback;

    /**
     * コンストラクタ。
     * @param context コンテキスト
     * @param timelineHost タイムラインホスト
     * @param account アカウント
     * @param tabIndex タブ番号
     * @param user ユーザ情報
     */
    public ProfileDialog(final Context context, final TabViewHost timelineHost,
            final Account account, final int tabIndex, final User user) {
        super(context, R.style.theme_dialog_fall_scroll);
        this.account = account;
        this.tabIndex = tabIndex;
        this.user = user;
        String screenName = user.getScreenName();

        this.timelineHost = timelineHost;

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.dialog_profile);
        final View inflateView = this.findViewById(R.id.dialog_profile_layout);
        AppPreferences.applyTextSize(this.context, inflateView);

        this.initViews();

        TextView screenNameText = (TextView) findViewById(R.id.dialog_profile_screen_name_text);
        screenNameText.setText("@" + screenName);

        // Returns null when no relationship is cached for this account and user pair; refreshViews
        // then shows the relationship loading text, unless this is the account's own profile.
        this.relationship = ProfileCache.getCachedRelationship(this.account.getId(), this.user.getId());
        // Draws once right away, so the profile body is visible while the relationship or avatar
        // loads.
        this.refreshViews();

        RelationshipListener listener = new RelationshipListener(this);
        // The task runs when the relationship is missing, or when the user has an avatar URL not
        // yet in the image cache; it skips the network call if a relationship is already set and
        // only queues the avatar.
        if (this.relationship == null
                || (this.user.getProfileImageURL() != null
                && ImageCache.getImageCache(this.context, this.user.getProfileImageURL().toString()) == null)) {
            RelationshipLoadTask relationshipTask = new RelationshipLoadTask(this, listener);
            relationshipTask.execute();
        } else {
            // Both the relationship and the avatar are at hand, so a redraw is enough.
            this.refreshViews();
        }

        // The account's own avatar is taken from the image cache only; nothing here starts a
        // download for it.
        ImageView myImage = (ImageView) findViewById(R.id.dialog_profile_myself_image);
        String url = this.account.getProfileImageUrl();
        myImage.setImageBitmap(ImageCache.getImageCache(this.context, url));

        this.twitbirdButton = (ImageButton) this.findViewById(R.id.dialog_profile_twitbird_button);
        this.twitbirdButton.setOnClickListener(new TwitbirdClickListener(this));

        // refreshViews above already assigned followButton and actionButton, so these lookups run
        // only if it found nothing.
        if (this.followButton == null) {
            this.followButton = (Button) this.findViewById(R.id.dialog_profile_follow_button);
        }
        this.followButton.setOnClickListener(new FollowClickListener(this));

        if (this.actionButton == null) {
            this.actionButton = (Button) this.findViewById(R.id.dialog_profile_action_button);
        }
        // The screen name given here fills the labels and title of the action submenu.
        this.actionButton.setOnClickListener(new ActionClickListener(this, screenName));

        View tweetsButton = this.findViewById(R.id.dialog_profile_tweets);
        // Each navigation button opens a tab for this user at the dialog's tab index and then
        // closes the dialog.
        tweetsButton.setOnClickListener(new TweetsClickListener(this, tabIndex));

        View friendsButton = this.findViewById(R.id.dialog_profile_friends);
        friendsButton.setOnClickListener(new FriendsClickListener(this, tabIndex));

        View followersButton = this.findViewById(R.id.dialog_profile_followers);
        followersButton.setOnClickListener(new FollowersClickListener(this, tabIndex));

        View favouritesButton = this.findViewById(R.id.dialog_profile_favourites);
        favouritesButton.setOnClickListener(new FavouritesClickListener(this, tabIndex));

    }

    /**
     * リストへの追加メニューを表示。
     * @param view ビュー
     * @param screenName スクリーン名
     * @param listItems リストアイテム
     */
    public final void showAddToListMenu(final View view, final String screenName,
            final List listItems) {
        // The listener holds the same list instance, so a clicked position maps to its list id
        // subtitle.
        AddListItemListener listener = new AddListItemListener(this, listItems);
        // The action menu is dismissed before the isShown check, so it is not still open when the
        // list submenu is created.
        this.actionMenu.dismiss();
        if (!SubMenuDialog.isShown()) {
            String title = getContext().getString(R.string.action_add_list, screenName);
            // addListMenu is kept so AddListItemListener can dismiss it after a pick.
            this.addListMenu = new SubMenuDialog(this.context, title, listItems, listener, view);
            this.addListMenu.show();
        }
    }

    /**
     * フォローアクション。
     * @param action アクション
     */
    public final void performRelationAction(final SubMenuPayload action) {
        // Hiding both buttons keeps them from being pressed again while the request runs; the
        // progress bar and a status text take their place until refreshViews.
        this.actionButton.setVisibility(View.GONE);
        this.followButton.setVisibility(View.GONE);
        this.actionIcon.setVisibility(View.GONE);

        this.progressBar.setVisibility(View.VISIBLE);
        // actionPending makes refreshViews show a finished-action text instead of the state icon;
        // only a failure or a protected-follow notice clears it.
        this.actionPending = true;
        // The relationship still holds the state before the toggle, so currently following means
        // this run unfollows.
        if (this.relationship.isSourceFollowingTarget()) {
            this.actionText.setText(
                    this.context.getString(R.string.dialog_profile_action_destroy_following));
        } else {
            this.actionText.setText(
                    this.context.getString(R.string.dialog_profile_action_create_following));
        }
        this.actionText.setVisibility(View.VISIBLE);

        FollowCallback callback = new FollowCallback(this, action);
        FollowTask follow = new FollowTask(this);
        // The callback is the single execute argument, which FollowTask reads as params[0].
        follow.execute(new TwitterErrorListener[]{callback});
    }

    /**
     * ミュートメニューを表示する。
     */
    protected final void showMuteMenu() {
        final long accountId = this.account.getId();
        // Three outcomes: an existing mute is removed at once without confirmation, a full mute
        // list shows an error, and otherwise the duration menu opens.
        if (MuteEntry.isUserMuted(this.context, accountId, this.user)) {
            // 既にミュートされているのでミュート解除
            this.applyMute(MuteOption.CANCEL);
        } else if (!MuteEntry.isUnderLimit(this.context, accountId)) {
            // ミュートの件数オーバー
            this.messageDialog = DialogFactory.newErrorDialog(
                this.context,
                context.getString(R.string.dialog_profile_error_mute_count_over),
                null);
            this.messageDialog.show();
        } else {
            // ミュート期間の選択メニューを表示
            List listItems = TabMute.buildDurationOptions(this.context);
            MuteItemListener listener = new MuteItemListener(this, listItems);
            String title = context.getString(R.string.mute_submenu_title);
            // The menu is anchored to the action button; muteMenu is kept so MuteItemListener can
            // dismiss it.
            this.muteMenu = new SubMenuDialog(this.context, title, listItems, listener, this.actionButton);
            this.muteMenu.show();
        }
    }

    /**
     * ミュート期間選択後の確認ダイアログを表示する。
     * @param mute ミュートオプション
     */
    protected final void showMuteDurationConfirm(final MuteOption mute) {
        String message = null;
        // The endless option gets its own message; any other option's title string is inserted
        // into the limited-duration message.
        if (mute == MuteOption.SET_TIME_ENDLESS) {
            message = this.context.getString(R.string.dialog_profile_mute_unlimited);
        } else {
            String duration = this.context.getString(mute.titleResId);
            message = this.context.getString(R.string.dialog_profile_mute_limited, duration);
        }

        this.muteConfirmDialog = DialogFactory.newConfirmDialog(getContext(),
        message, new MuteConfirmListener(this, mute));
        this.muteConfirmDialog.show();
    }

    /**
     * ミュート期間選択後の確認に応じてミュート登録、あるいは解除を行う。
     * @param mute ミュートオプション
     */
    protected final void applyMute(final MuteOption mute) {
        final long accountId = this.account.getId();
        final long userId = this.user.getId();
        final String screenName = this.user.getScreenName();
        // The saved until value encodes the choice: 0 for cancel, -1 for endless, otherwise an
        // absolute end time in epoch milliseconds; for example a duration of 3,600,000 ms chosen
        // at time T ends at T + 3,600,000.
        if (mute == MuteOption.CANCEL) {
            // ミュート解除
            MuteEntry entry = new MuteEntry(accountId, userId, screenName, 0);
            MuteEntry.saveMute(this.context, entry);
        } else {
            long until;
            if (mute == MuteOption.SET_TIME_ENDLESS) {
                until = -1;
            } else {
                until = System.currentTimeMillis() + mute.durationMillis;
            }
            MuteEntry entry = new MuteEntry(accountId, userId, screenName, until);
            MuteEntry.saveMute(this.context, entry);
        }
        // With a host present, it quits and then drops this account, in that order; with no host
        // only the stored entry and this dialog change.
        if (this.timelineHost != null) {
            // 既存のタイムラインに反映
            this.timelineHost.quit();
            this.timelineHost.removeAccount(accountId);
        }
        // The redraw updates the mute mark, which refreshViews reads from the stored entries.
        this.refreshViews();
    }

    /**
     * ブロックアクション。
     * @param action アクション
     */
    public final void performBlockAction(final SubMenuPayload action) {
        // Unlike the follow path, the follow button is left as it is while blocking runs.
        this.actionButton.setVisibility(View.GONE);

        this.actionIcon.setVisibility(View.GONE);

        this.progressBar.setVisibility(View.VISIBLE);
        this.actionPending = true;
        // The relationship still holds the state before the toggle, so currently blocking means
        // this run unblocks.
        if (this.relationship.isSourceBlockingTarget()) {
            this.actionText.setText(
                    this.context.getString(R.string.dialog_profile_action_destroy_blocking));
        } else {
            this.actionText.setText(
                    this.context.getString(R.string.dialog_profile_action_create_blocking));
        }
        this.actionText.setVisibility(View.VISIBLE);

        BlockCallback callback = new BlockCallback(this, action);
        BlockTask block = new BlockTask(this);
        // The callback is the single execute argument, which BlockTask reads as params[0].
        block.execute(new TwitterErrorListener[]{callback});
    }

    /**
     * フレンドシップ情報の取得エラー。
     * @param e 例外
     */
    public final void onRelationshipError(final TwitterException e) {
        String errorMessage = context.getString(
                R.string.dialog_profile_errror_relationship);
        // Example: a rate-limited failure shows the base relationship error followed by the
        // rate-limit text; any other failure shows the base text only.
        if (TwitterHelper.isRateLimited(e)) {
            errorMessage += context.getString(
                    R.string.dialog_message_error_rate_limit_friendship);
        }
        if (errorMessage != null) {
            ErrorDismissListener errorDismiss = new ErrorDismissListener(this);
            this.messageDialog = DialogFactory.newErrorDialog(this.context, errorMessage,
                errorDismiss);
            this.messageDialog.show();
        }

        // フレンドシップ情報なし
        this.relationship = new ProfileRelationship(this.account.getId(), this.account.getScreenName(),
                this.user.getId(), this.user.getScreenName());
        this.refreshViews();
    }

    /**
     * フレンドシップ情報の更新エラーを表示する。
     * @param e 例外
     * @param action アクション
     */
    public final void showRelationshipError(final TwitterException e, final SubMenuPayload action) {
        // With a null exception errorMessage stays null and no dialog is shown.
        String errorMessage = null;
        if (e == null) {
            // なにもしない
        } else {
            // The base message depends on the action and on the relationship state when the error
            // is reported; failed tasks leave the flags unchanged, so this is the state the user
            // tried to change.
            if (ProfileAction.FOLLOW == action) {
                if (this.relationship.isSourceFollowingTarget()) {
                    // 解除エラー
                    errorMessage = context.getString(R.string.dialog_profile_errror_destroy_follow);
                } else {
                    errorMessage = context.getString(R.string.dialog_profile_errror_follow);
                }
            } else if (ProfileAction.BLOCK == action) {
                if (this.relationship.isSourceBlockingTarget()) {
                    // 解除エラー
                    errorMessage = context.getString(R.string.dialog_profile_errror_destory_block);
                } else {
                    errorMessage = context.getString(R.string.dialog_profile_errror_block);
                }
            }
            // The server text is then matched in order, each fragment checked in Japanese and in
            // English wording; a blocked match is appended to the base message, while the later
            // matches replace it.
            if (TwitterHelper.hasMessage(e,
                    "ブロックされているので") || TwitterHelper.hasMessage(e, "have been blocked")) {
                // ブロックされている
                errorMessage += context.getString(R.string.dialog_profile_errror_follow_blocked);
            } else if (TwitterHelper.hasMessage(e,
            "フォローのリクエスト") || TwitterHelper.hasMessage(e, "You've already requested")) {
                // フォロー申請済み
                errorMessage = context.getString(R.string.dialog_profile_errror_followed);
            } else if (TwitterHelper.hasMessage(e, "jigtwi_blocked_error")) {
                // ブロックされている
                errorMessage = context.getString(R.string.dialog_profile_errror_blocked);
                // For the app's own blocked error, the message also depends on whether this
                // account is currently blocking the user.
                if (this.relationship.isSourceBlockingTarget()) {
                    // 解除エラー
                    errorMessage = context.getString(R.string.dialog_profile_errror_destroyed_block);
                }
            } else if (TwitterHelper.hasMessage(e, "jigtwi_updete_relationship_error")) {
                // 状態更新でエラー
                errorMessage = context.getString(R.string.dialog_profile_errror_update_relationship);
            }
        }

        // Showing a new message dialog replaces the messageDialog field, which ErrorOkListener
        // later dismisses.
        if (errorMessage != null) {
            ErrorOkListener ok = new ErrorOkListener(this);
            this.messageDialog = DialogFactory.newErrorDialog(this.context,
                errorMessage, ok);
            this.messageDialog.show();
        }
    }

    /**
     * ビューを再表示。
     */
    public final void refreshViews() {
        final Resources resources = this.context.getResources();
        // The view fields are looked up again on every call; performRelationAction and
        // performBlockAction rely on actionButton, followButton and progressBar being set here,
        // and on actionIcon and actionText being set in the relationship branch below.
        this.actionButton = (Button) this.findViewById(R.id.dialog_profile_action_button);
        this.progressBar = (ProgressBar) this.findViewById(R.id.dialog_profile_action_loading);
        // The progress bar is hidden on every redraw, so a finished or failed task clears it.
        this.progressBar.setVisibility(View.GONE);
        this.followButton = (Button) this.findViewById(R.id.dialog_profile_follow_button);

        View lockedMark = this.findViewById(R.id.tweet_locked_icon);
        lockedMark.setVisibility(View.GONE);

        View body = this.findViewById(R.id.dialog_profile_body);
        View loadingView = this.findViewById(R.id.dialog_profile_loading_view);
        TextView loadingText = (TextView) this.findViewById(R.id.dialog_profile_loading_text);
        TextView name = (TextView) this.findViewById(R.id.dialog_profile_name_follow);

        // A null user means the profile itself is still loading, so only the loading view is
        // shown.
        if (this.user == null) {
            // ユーザ情報読み込み中
            this.actionButton.setVisibility(View.GONE);
            body.setVisibility(View.GONE);
            this.followButton.setVisibility(View.GONE);

            loadingView.setVisibility(View.VISIBLE);
            loadingText.setText(resources.getString(R.string.dialog_profile_loading_profile));

            // 鍵アイコン
            ImageView lockIcon = (ImageView) this.findViewById(R.id.tweet_locked_icon);
            lockIcon.setVisibility(View.GONE);
        } else {
            body.setVisibility(View.VISIBLE);

            // The avatar comes from the image cache only; RelationshipLoadTask queues the
            // download, and ImageDownloadListener redraws once it ends.
            if (this.user.getProfileImageURL() != null) {
                ImageView image = (ImageView) this.findViewById(R.id.icon);
                final String url = this.user.getProfileImageURL().toString();
                image.setImageBitmap(ImageCache.getImageCache(this.context, url));
                image.setOnClickListener(new AvatarClickListener(this, url));
            }

            // lockedMark and lockIcon refer to the same view id, so the lock icon ends up visible
            // only for a protected user.
            if (this.user.isProtected()) {
                // 鍵アイコン
                lockedMark.setVisibility(View.VISIBLE);
            }

            // 鍵アイコン
            ImageView lockIcon = (ImageView) this.findViewById(R.id.tweet_locked_icon);
            if (this.user.isProtected()) {
                lockIcon.setVisibility(View.VISIBLE);
            } else {
                lockIcon.setVisibility(View.GONE);
            }

            LinkClickableTextView description =
                    (LinkClickableTextView) this.findViewById(R.id.dialog_profile_description_text);
            String descriptionText = this.user.getDescription();
            // Blank or whitespace-only descriptions hide the view; otherwise taps on links in it
            // go to DescriptionLinkListener.
            if (descriptionText == null || descriptionText.trim().length() == 0) {
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
                description.setText(descriptionText);
                description.setOnItemClickListener(
                        new DescriptionLinkListener(this, description));
            }

            String nameText = this.user.getName();
            name.setText(nameText);

            TextView url = (TextView) this.findViewById(R.id.dialog_profile_url);
            String urlText;
            if (this.user.getURL() != null) {
                urlText = this.user.getURL().toString();
            } else {
                urlText = null;
            }
            // Only a non-blank URL is shown, underlined, with a listener that opens http and https
            // addresses.
            if (urlText == null || urlText.trim().length() == 0) {
                url.setVisibility(View.GONE);
            } else {
                url.setText(SpanUtil.underline(urlText));
                url.setOnClickListener(new UrlClickListener(this, urlText));
            }

            TextView location = (TextView) this.findViewById(R.id.dialog_profile_location);
            String locationText = this.user.getLocation();
            // Blank locations hide the view, the same as the description and URL.
            if (locationText == null || locationText.trim().length() == 0) {
                location.setVisibility(View.GONE);
            } else {
                location.setText(locationText);
            }

            TextView tweetsCount = (TextView) this.findViewById(R.id.dialog_profile_tweets_count);
            String tweetsCountText = TextUtil.formatThousands(this.user.getStatusesCount());
            tweetsCount.setText(SpanUtil.bold(tweetsCountText));

            TextView friendsCount = (TextView) this.findViewById(R.id.dialog_profile_friends_count);
            String friendsCountText = TextUtil.formatThousands(this.user.getFriendsCount());
            friendsCount.setText(SpanUtil.bold(friendsCountText));

            TextView followersCount = (TextView) this.findViewById(R.id.dialog_profile_followers_count);
            String followersCountText = TextUtil.formatThousands(this.user.getFollowersCount());
            followersCount.setText(SpanUtil.bold(followersCountText));

            TextView favoritesCount = (TextView) this.findViewById(R.id.dialog_profile_favourites_count);
            String favoritesCountText = TextUtil.formatThousands(this.user.getFavouritesCount());
            favoritesCount.setText(SpanUtil.bold(favoritesCountText));

            // The checks run in order: own profile first, then missing relationship, then the full
            // relationship view; on the own profile no follow or action controls appear.
            if (this.user.getId() == this.account.getId()) {
                // 自分自身のプロフィール
                this.actionButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                this.followButton.setVisibility(View.GONE);
            } else if (this.relationship == null) {
                // フレンドシップ情報読み込み中
                loadingView.setVisibility(View.VISIBLE);
                loadingText.setText(
                    resources.getString(R.string.dialog_profile_loading_relationship));
                this.actionButton.setVisibility(View.GONE);
                this.followButton.setVisibility(View.GONE);
            } else {
                // フレンドシップ情報表示
                loadingView.setVisibility(View.GONE);

                this.actionButton.setVisibility(View.VISIBLE);

                // ボタンを表示
                boolean isFollow = this.relationship.isSourceFollowingTarget();
                boolean isFollowed = this.relationship.isSourceFollowedByTarget();
                boolean isBlocking = this.relationship.isSourceBlockingTarget();
                // The follow button shows only while not following; unfollowing goes through the
                // action menu with its confirmation.
                if (!isFollow) {
                    this.followButton.setVisibility(View.VISIBLE);
                } else {
                    this.followButton.setVisibility(View.GONE);
                }

                this.actionIcon = (ImageView) this.findViewById(R.id.dialog_profile_action_icon);
                this.actionText = (TextView) this.findViewById(R.id.dialog_profile_action_text);

                this.muteView = this.findViewById(R.id.dialog_profile_mute);
                boolean isMuted = MuteEntry.isUserMuted(this.context, this.account.getId(), this.user);
                this.muteView.setVisibility(isMuted ? View.VISIBLE : View.GONE);

                // The follow view appears when either direction holds; arrow_l marks this account
                // following the user and arrow_r the user following back, so isFollow false and
                // isFollowed true shows the view with only the right arrow.
                if (isFollow || isFollowed) {
                    ((View) this.findViewById(R.id.dialog_profile_follow_view))
                            .setVisibility(View.VISIBLE);
                } else {
                    ((View) this.findViewById(R.id.dialog_profile_follow_view))
                            .setVisibility(View.GONE);
                }
                ((View) this.findViewById(R.id.dialog_profile_arrow_l))
                        .setVisibility(isFollow ? View.VISIBLE : View.GONE);
                ((View) this.findViewById(R.id.dialog_profile_arrow_r))
                        .setVisibility(isFollowed ? View.VISIBLE : View.GONE);

                // While actionPending is set, the text reports the result of the last action from
                // the updated flags; for example after an unfollow, with neither flag set, it
                // shows the destroy text.
                if (this.actionPending) {
                    this.actionIcon.setVisibility(View.GONE);
                    this.actionText.setVisibility(View.VISIBLE);
                    if (isFollow) {
                        this.actionText.setText(
                            resources.getString(R.string.dialog_profile_action_followed));
                    } else if (isBlocking) {
                        this.actionText.setText(
                            resources.getString(R.string.dialog_profile_action_blocked));
                    } else {
                        this.actionText.setText(
                            resources.getString(R.string.dialog_profile_action_destroy));
                    }
                } else {
                    // Otherwise the icon and text show the steady state; if both following and
                    // blocking are set, the blocking branch runs last and its icon and text
                    // remain.
                    if (isFollow) {
                        this.actionIcon.setVisibility(View.VISIBLE);
                        this.actionText.setVisibility(View.VISIBLE);
                        this.actionIcon.setImageResource(R.drawable.prf_follow_ic);
                        this.actionText.setText(
                            resources.getString(R.string.dialog_profile_action_following));
                    }

                    if (isBlocking) {
                        this.actionIcon.setVisibility(View.VISIBLE);
                        this.actionText.setVisibility(View.VISIBLE);
                        this.actionIcon.setImageResource(R.drawable.prf_block_ic);
                        this.actionText.setText(
                            resources.getString(R.string.dialog_profile_action_blocking));
                    }
                    if (!isFollow && !isBlocking) {
                        this.actionIcon.setVisibility(View.GONE);
                        this.actionText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public final void processLink(AutoLinkType type,
            String linkName, String linkUser, String linkTag, View view) {
        // A new LinkHandler2 is made for each link; LinkMenuListener closes this dialog and clears
        // the handler's callback when it reports done.
        LinkHandler2 menu = new LinkHandler2(this.context, this.timelineHost, this.account,
                this.tabIndex);
        menu.handleLinkWithCallback(type, linkName, null, null, view,
            new LinkMenuListener(this, menu));
    }
}
