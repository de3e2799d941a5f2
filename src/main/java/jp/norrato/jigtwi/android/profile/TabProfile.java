/*
 * A tab page that shows one account's profile and offers edit, list and background-image actions
 * on it. onCreatePage starts a ProfileLoadTask, and setupContent fills the views from getAccount()
 * and tabInfo. It also sets the icon from ImageCache or queues a download, and wires click
 * listeners that get this tab plus the tab's id and type. The profile-edit and background-image
 * dialogs are rebuilt on each show, restore saved state, and save it again through the dismiss
 * methods. Static helpers give the package's listener classes localized strings.
 */
package jp.norrato.jigtwi.android.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabPage;
import jp.norrato.jigtwi.android.dl_img.BackgroundImageTask;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadManager;
import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.AutoLinkType;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.SpanUtil;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import jp.norrato.jigtwi.android.view.LinkHandler;
import jp.norrato.jigtwi.android.view.LinkHandler2;

/**
 * Link clicks from the description are routed through processLink, which hands them to a
 * LinkHandler2 bound to this tab's host and account.
 */
public class TabProfile extends TabPage implements LinkHandler {
    /**
     * Set only by showSubMenu and null before the first call, which is why dismissSubMenu checks
     * it.
     */
    protected BgImageEditDialog subMenu;
    /**
     * Holds the list picker opened by showListPicker.
     */
    SubMenuDialog addToListDialog;
    /**
     * showListPicker dismisses this dialog, so it must be set before that method is called.
     */
    SubMenuDialog actionDialog;
    /**
     * Assigned in setupContent, where it gets a listener carrying the screen name.
     */
    private ImageButton twitbirdButton;
    /**
     * Set only by showProfileMenu, so dismissProfileMenu must null-check it.
     */
    protected ProfileEditDialog profileMenu;

    @Override
    public final void recycle() { /* do nothing */ }

    AppDialog alertDialog;

    /**
     * Keeps the latest icon callback referenced; setupContent may replace the user-icon callback
     * with the account-icon callback within one call.
     */
    private ImageLoadCallback imageLoadListener;

    // String lookups for the listener classes of this package
    static String refreshedMessage(TabProfile profile) {
        return profile.getString(R.string.tab_profile_refreshed);
    }

    static String addToListProgressMessage(TabProfile profile) {
        return profile.getString(R.string.progress_add_to_list);
    }

    static String addListErrorMessage(TabProfile profile) {
        return profile.getString(R.string.action_add_list_error);
    }

    static String listNotFoundMessage(TabProfile profile) {
        return profile.getString(R.string.action_list_error_not_found);
    }

    static String profileUpdateErrorMessage(TabProfile profile) {
        return profile.getString(R.string.dialog_profile_alert_messae_error);
    }

    static String profileUrlErrorMessage(TabProfile profile) {
        return profile.getString(R.string.dialog_profile_alert_messae_error_url);
    }

    static String bgImageSavedMessage(TabProfile profile) {
        return profile.getString(R.string.dialog_bg_image_save_succeed);
    }

    /**
     * args are format arguments passed to getString for the placeholders in the title resource.
     */
    static String addToListMenuTitle(TabProfile profile, Object[] args) {
        return profile.getString(R.string.tab_profile_submenu_add_to_list, args);
    }

    static String editProfileMenuTitle(TabProfile profile) {
        return profile.getString(R.string.tab_profile_submenu_edit);
    }

    static String editBgMenuTitle(TabProfile profile) {
        return profile.getString(R.string.tab_profile_submenu_edit_bg);
    }

    static String noListMessage(TabProfile profile) {
        return profile.getString(R.string.action_list_error_no_list);
    }

    static String noOwnListMessage(TabProfile profile) {
        return profile.getString(R.string.action_list_error_no_my_list);
    }

    static String bgImageEditConfirmMessage(TabProfile profile) {
        return profile.getString(R.string.tab_profile_bg_image_edit_confirm);
    }

    static String subMenuTitle(TabProfile profile) {
        return profile.getString(R.string.tab_profile_submenu_title);
    }

    public TabProfile(final Context context) {
        super(context);
    }

    public TabProfile(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TabProfile(
            final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void setupContent() {
        final Account user = this.getAccount();
        // userId and the tab type are read once and handed to every count listener below, and the
        // tab type also goes to the mute listener.
        final long userId = this.tabInfo.getId2();
        final int index  = this.tabInfo.getType();
        // Starts the background-image task before any views are filled.
        loadImage();
        final ImageView iconView = (ImageView) findViewById(R.id.icon);
        final ImageView lockedIcon = (ImageView) findViewById(R.id.tweet_locked_icon);
        // The lock icon is shown only for protected accounts and removed from layout otherwise.
        if (user.isProtected()) {
            lockedIcon.setVisibility(View.VISIBLE);
        } else {
            lockedIcon.setVisibility(View.GONE);
        }
        final String imgUrl = user.getProfileImageUrl();
        // The tag records which URL this view asked for.
        iconView.setTag(imgUrl);
        final Bitmap cachedImage = ImageCache.getImageCache(context, imgUrl);
        // On a cache miss the placeholder is shown at once and the download is queued; if queuing
        // throws, the error icon replaces the placeholder.
        if (cachedImage == null) {
            iconView.setImageResource(R.drawable.noimage);
            try {
                this.imageLoadListener = new UserIconLoadCallback(this);
                ImageDownloadManager.enqueueSource(getContext(), imageLoadListener, imgUrl);
            } catch (Exception e) {
                iconView.setImageResource(R.drawable.error_icon);
            }
        } else {
            iconView.setImageBitmap(cachedImage);
        }

        final TextView screenNameLink =
            (TextView) findViewById(R.id.tab_profile_screen_name_link);
        final String sn  = user.getScreenName();
        // Prefixes the screen name with "@" and underlines it, so "abc" shows as an underlined
        // "@abc".
        screenNameLink.setText(SpanUtil.underline("@" + sn));
        screenNameLink.setOnClickListener(new ScreenNameClickListener(this, sn, user));
        TextView name = (TextView) findViewById(R.id.tab_profile_name);
        name.setText(user.getName());
        TextView location = (TextView) findViewById(R.id.tab_profile_location);
        String s = user.getLocation();
        // A null or empty location removes the row from layout with GONE rather than leaving a
        // blank line.
        if (s == null || s.length() == 0) {
            location.setVisibility(View.GONE);
        } else {
            location.setVisibility(View.VISIBLE);
            location.setText(s);
        }
        TextView url = (TextView) findViewById(R.id.tab_profile_url);
        final String s1 = user.getURL();
        if (s1 == null || s1.length() == 0) {
            url.setVisibility(View.GONE);
        } else {
            url.setVisibility(View.VISIBLE);
            url.setText(SpanUtil.underline(s1));
        }
        // The listener is attached even when the URL row is hidden, so it may receive a null or
        // empty URL.
        url.setOnClickListener(new ProfileUrlClickListener(this, s1));


        LinkClickableTextView description = (LinkClickableTextView) findViewById(R.id.tab_profile_description_text);
        final String s2 = user.getDescription();
        // Unlike location and URL, the description is trimmed first, so a whitespace-only bio is
        // hidden too.
        if (s2 == null || s2.trim().length() == 0) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(s2);
            description.setOnItemClickListener(new TabDescriptionLinkListener(this, description));
        }
        TextView tweets = (TextView) findViewById(R.id.tab_profile_tweets_count);
        // Each count is formatted by TextUtil.formatThousands and then bolded; the next view gets
        // the matching click listener.
        tweets.setText(SpanUtil.bold(TextUtil.formatThousands(user.getStatusesCount())));
        View view_channel_home = findViewById(R.id.tab_profile_tweets);
        view_channel_home.setOnClickListener(new TabTweetsClickListener(this, userId, index, user));
        TextView friends = (TextView) findViewById(R.id.tab_profile_friends_count);
        friends.setText(SpanUtil.bold(TextUtil.formatThousands(user.getFriendsCount())));
        View view_friends = findViewById(R.id.tab_profile_friends);
        view_friends.setOnClickListener(new TabFriendsClickListener(this, userId, index, user));
        TextView followers = (TextView) findViewById(R.id.tab_profile_followers_count);
        followers.setText(SpanUtil.bold(TextUtil.formatThousands(user.getFollowersCount())));
        View view_followers = findViewById(R.id.tab_profile_followers);
        view_followers.setOnClickListener(new TabFollowersClickListener(this, userId, index, user));
        TextView favourites = (TextView) findViewById(R.id.tab_profile_favourites_count);
        favourites.setText(SpanUtil.bold(TextUtil.formatThousands(user.getFavouritesCount())));
        View view_favs = findViewById(R.id.tab_profile_favourites);
        view_favs.setOnClickListener(new TabFavouritesClickListener(this, userId, index, user));
        // The retweets entry has a click target but no count view.
        View view_retweets = findViewById(R.id.tab_profile_retweets_of_me);
        view_retweets.setOnClickListener(new RetweetsOfMeClickListener(this, userId, index, user));
        View action_mute = (View) findViewById(R.id.tab_profile_mute);
        // The mute listener gets only the id and tab type, not the account.
        action_mute.setOnClickListener(new MuteTabClickListener(this, userId, index));
        twitbirdButton = (ImageButton) findViewById(R.id.tab_profile_twitbird_button);
        final String screenName = user.getScreenName();
        twitbirdButton.setOnClickListener(new TabTwitbirdClickListener(this, screenName));
        // The icon is read again from getAccount() and set on the same R.id.icon view, with its
        // tag and image reset.
        final String url2  = this.getAccount().getProfileImageUrl();
        final ImageView iconView2 = (ImageView) findViewById(R.id.icon);
        iconView2.setTag(url2);
        final Bitmap cachedImage2 = ImageCache.getImageCache(context, url2);
        if (cachedImage2 == null) {
            iconView2.setImageResource(R.drawable.noimage);
        } else {
            iconView2.setImageBitmap(cachedImage2);
        }
        // Only on a cache miss is a download queued, this time with AccountIconLoadCallback, which
        // replaces the field set above.
        if (cachedImage2 == null) {
            try {
                this.imageLoadListener = new AccountIconLoadCallback(this);
                ImageDownloadManager.enqueueSource(getContext(), imageLoadListener, url2);
            } catch (Exception e) {
                iconView2.setImageResource(R.drawable.error_icon);
            }
        }
    }

    /**
     * title and speech are discarded; null is passed in their place.
     */
    @Override
    public void processLink(AutoLinkType type, String link, String title, String speech, View rootView) {
        // The tab type from tabInfo is passed to LinkHandler2 along with the current account.
        int index  = this.tabInfo.getType();
        // NOT USE: 'speech' 'title'
        new LinkHandler2(this.context, this.tabHost, getAccount(), index)
        .processLink(type, link, null, null, rootView);
    }

    @Override
    public final void onCreatePage() {
        // Page creation only starts the profile load task; views are filled by setupContent.
        new ProfileLoadTask(this).execute();
    }

    /**
     * Closes the action menu, then opens the list picker titled with the screen name. Each page
     * carries its list id as a string, which ListPickerItemListener parses back.
     */
    public final void showListPicker(
            final View v,
            final String sn,
            final List<SubMenuItem> pages,
            final Account user) {
        // The listener gets the same pages list shown in the dialog, so item positions line up
        // with list ids.
        ListPickerItemListener listener = new ListPickerItemListener(this, pages, user);
        actionDialog.dismiss();
        // A new picker opens only when no SubMenuDialog is already on screen, which keeps pickers
        // from stacking.
        if (!SubMenuDialog.isShown()) {
            addToListDialog = new SubMenuDialog(context,
                    getString(R.string.action_add_list, sn), pages, listener, v);
            addToListDialog.show();
        }
    }



    @Override
    public final void loadImage() {
        // The host's profile tab is preferred as the task's target, falling back to this tab when
        // the host has none; the account is always this tab's.
        TabProfile profileTab = tabHost.getProfileTab();
        if(profileTab == null) {
            profileTab = this;
        }
        new BackgroundImageTask(profileTab,this.getAccount() ).execute();
    }


    /**
     * The local variable shadows the field; showProfileMenu is what stores the result.
     */
    final ProfileEditDialog createProfileMenu() {
        Account user = this.getAccount();
        ProfileEditDialog profileMenu =
                new ProfileEditDialog(this.context, this.tabHost, user,
                        new ProfileEditResultCallback(this));
        profileMenu.setOnDismissListener(new ProfileEditDismissListener(this));
        return profileMenu;
    }

    /**
     * Does not close the dialog; it only saves its draft, and only if a dialog was ever shown.
     */
    public final void dismissProfileMenu() {
        if (profileMenu != null) {
            DebugLog.verboseMark();
            profileMenu.saveDraft();
        }
    }

    /**
     * Builds a fresh dialog on every call and restores the draft saved by dismissProfileMenu, so
     * unsent edits carry over between openings.
     */
    public final ProfileEditDialog showProfileMenu() {
        this.profileMenu = createProfileMenu();
        DebugLog.verboseMark();
        this.profileMenu.restoreDraft();
        return profileMenu;
    }

    public final ProfileEditDialog getProfileMenu() {
        return this.profileMenu;
    }

    public final BgImageEditDialog getSubMenu() {
        return this.subMenu;
    }

    /**
     * Mirrors dismissProfileMenu: saves the dialog's preferences without closing it, and does
     * nothing before the first showSubMenu.
     */
    public final void dismissSubMenu() {
        if (subMenu != null) {
            DebugLog.verboseMark();
            subMenu.savePreferences();
        }
    }

    /**
     * Each call replaces the field with a new dialog and then restores preferences saved earlier
     * by dismissSubMenu.
     */
    public final BgImageEditDialog showSubMenu() {
        this.subMenu = createSubMenu();
        DebugLog.verboseMark();
        subMenu.restorePreferences();
        return subMenu;
    }

    /**
     * The color listener and dismiss listener both get this tab, so the dialog reports back to the
     * page that created it.
     */
    final BgImageEditDialog createSubMenu() {
        BgImageEditDialog subMenu =
                new BgImageEditDialog(context, this.tabHost, this.getAccount(),
                        new BgColorSelectedListener(this));
        subMenu.setOnDismissListener(new BgImageEditDismissListener(this));
        return subMenu;
    }

}
