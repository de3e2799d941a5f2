/*
 * Shows one timeline element, either a tweet or a direct message, in a dialog: the text with
 * clickable entities, the author's names and icon with a lock for protected accounts, a footer
 * that redraws on a timer, and at most one media thumbnail. The constructor builds these in a
 * fixed order (layout, balloon text, footer, names, icon, the onLoaded hook, thumbnail), and any
 * exception along the way is logged, not thrown. Taps on links, names, the icon and the thumbnail
 * open submenus, browsers or other dialogs, and most of those paths end by dismissing this dialog.
 * dismiss() stops the footer timer, recycles the thumbnail and sets a flag that late download
 * callbacks check before touching views.
 */
package jp.norrato.jigtwi.android.tweetdetail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.compose.DirectMessageDialog;
import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.compose.TweetType;
import jp.norrato.jigtwi.android.dl_img.DownloadCallback;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadManager;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadTask;
import jp.norrato.jigtwi.android.dl_img.ImageLoadCallback;
import jp.norrato.jigtwi.android.dl_img.ImageState;
import jp.norrato.jigtwi.android.imgview.ProgressImageDialog;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.profile.ProfileLoadingDialog;
import jp.norrato.jigtwi.android.timeline.ElementType;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetText;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.AutoLinkType;
import jp.norrato.jigtwi.android.twitter.DummyUser;
import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.BitmapUtils;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.FileStorage;
import jp.norrato.jigtwi.android.util.LinkAction;
import jp.norrato.jigtwi.android.util.MediaUrl;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.BaseDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import jp.norrato.jigtwi.android.view.LinkHandler;
import jp.norrato.jigtwi.android.view.LinkHandler2;
import jp.norrato.jigtwi.android.view.StatusSelectListener;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Detail dialog that also acts as the LinkHandler for its own balloon text. Subclasses can swap
 * the layout through getLayoutId and hook in through onLoaded, onTweetError and updateTweet.
 */
public class TweetDetailDialog extends BaseDialog implements LinkHandler {
  AppDialog confirmDialog;
  /**
   * URLs that each get a thumbnail row; loadThumbnails fills it with at most one entry.
   */
  protected String[] links;
  ImageView thumbnailView;
  private ImageView iconView;
  /**
   * Decoded thumbnail, null until a cached or downloaded image decodes; recycled on dismiss.
   */
  Bitmap thumbnail;
  /**
   * Raw image bytes, assigned together with thumbnail; the IMAGE_SAVE menu action writes these
   * bytes, not the bitmap.
   */
  byte[] thumbnailBytes;

  TextView screenNameView;
  protected LinkClickableTextView balloonText;
  protected LinkClickableTextView footerText;

  /**
   * Created by the first setupFooter call and kept until dismiss, so the refresh chain runs once
   * per dialog.
   */
  private Handler footerHandler = null;
  /**
   * Set by dismiss so a thumbnail download that finishes afterwards returns without touching views
   * or the recycled bitmap.
   */
  private boolean dismissed = false;

  TimelineElement tweet;
  protected Account account;
  TabViewHost timeline;

  /**
   * The constructor sets this from both the retweeted user and the sender, then loadIcon
   * overwrites it from the displayed user alone.
   */
  protected boolean protectedUser;

  private ImageLoadCallback imageCallback;
  /**
   * Index into links of the row that shows the thumbnail; -1 until a row is chosen.
   */
  protected int thumbnailIndex = -1;
  protected AppDialog muteDialog;

  /**
   * The context must be a TabViewActivity, because both listeners cast it to clear the purchase
   * listener. tabIndex is handed on to every tab and dialog this one opens.
   */
  public TweetDetailDialog(final Context context, final TabViewHost timeline, Account account,
      int tabIndex, TimelineElement data) {
    super(context, R.style.theme_dialog_fall_scroll);
    tweet = data;

    this.timeline = timeline;
    this.account = account;
    this.tabIndex = tabIndex;

    // Dismissal also recycles the thumbnail; the call is harmless after dismiss() has already
    // nulled it.
    this.setOnDismissListener(new OnDismissListener() {

      @Override
      public final void onDismiss(DialogInterface dialog) {
        ((TabViewActivity) TweetDetailDialog.this.context).clearPurchaseListener();
        recycleThumbnail();
      }
    });

    this.setOnCancelListener(new OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialog) {
        ((TabViewActivity) TweetDetailDialog.this.context).clearPurchaseListener();
      }
    });

    // Views are looked up only after setContentView, and the layout id comes from getLayoutId so a
    // subclass can swap it.
    try {
      this.setContentView(getLayoutId());

      View v = (View) findViewById(R.id.dialog_detail_layout);
      AppPreferences.applyTextSize(this.context, v);
      initViews();

      balloonText = (LinkClickableTextView) findViewById(R.id.balloon);

      String tweetText = tweet.getText() + " ";
      balloonText.setTextWithEntities(tweetText, tweet.getUrlEntities());

      // For URL entities both the expanded and the t.co form are passed on, so processLink can
      // open image pages directly; other entity types carry only their text.
      balloonText.setOnItemClickListener(new StatusSelectListener() {

        @Override
        public final void onStatusSelected(TweetText tweet) {
          String linkText = tweet.getText();
          if (tweet.getEntityType() == AutoLinkType.URL) {
            String expandedUrl = tweet.getExpandedUrl();
            String originalUrl = tweet.getUrl();
            processLink(tweet.getEntityType(), linkText, expandedUrl, originalUrl, balloonText);
          } else {
            processLink(tweet.getEntityType(), linkText, null, null, balloonText);
          }
        }
      });

      setupFooter();

      final User user;
      // For a retweet the header shows the retweeted user rather than the sender, matching the
      // icon chosen in loadIcon.
      if (TweetDetailDialog.this.tweet.isRT()) {
        user = TweetDetailDialog.this.tweet.getRtUser();
      } else {
        user = TweetDetailDialog.this.tweet.getSender();
      }
      String screenName = user.getScreenName();
      String profileName = user.getName();

      screenNameView = (TextView) findViewById(R.id.include_dialog_tweet_detaial_username_screen_name);
      SpannableString text = new SpannableString("@" + screenName);
      screenNameView.setText(text);

      TextView profileNameView = (TextView) findViewById(R.id.include_dialog_tweet_detaial_username_profile_name);
      profileNameView.setText(profileName);


      // True when the sender is protected, or when the tweet is a retweet and the retweeted user
      // is protected.
      protectedUser = false;
      if ((tweet.isRT() && tweet.getRtUser().isProtected())
          || tweet.getSender().isProtected()) {
        protectedUser = true;
      }

      // onLoaded runs after loadIcon, so the hook sees the views filled in and the protectedUser
      // value from loadIcon; thumbnail loading starts last.
      loadIcon();
      onLoaded();

      loadThumbnails();

    } catch (Exception e) {
      // Any failure leaves a partly built dialog; only the thumbnail bitmap is released here.
      DebugLog.logException(e);
      recycleThumbnail();
    }
  }

  /**
   * The null check and the reset to null make repeated calls harmless, since both dismiss() and
   * the dismiss listener end up here.
   */
  protected void recycleThumbnail() {
    if (thumbnail != null) {
      thumbnail.recycle();
      thumbnail = null;
    }
  }

  /**
   * Restores a freed element first, because the footer text and URLs are read from it. On every
   * timer tick this runs again, rebuilding the footer text and its click listener.
   */
  protected void setupFooter() {
    if (tweet.isFreed()) {
      tweet.restore(context);
    }
    // A direct message hides the tweet footer, shows the DM footer and makes "@" plus the reply-to
    // name its link. Tapping it opens the user menu with a null user, which showUserMenu replaces
    // with a DummyUser.
    if (tweet.getType() == ElementType.DIRECT_MESSAGE) {
      ((LinkClickableTextView) findViewById(R.id.tweet_detail_footer)).setVisibility(View.GONE);
      footerText = (LinkClickableTextView) findViewById(R.id.dm_detail_footer);
      footerText.setVisibility(View.VISIBLE);
      final String inReplyToScreenName = tweet.getInReplyToScreenName();
      footerText.setTextWithLinks(tweet.getFooterTweetDetail(context), new String[]{"@" + inReplyToScreenName});
      footerText.setOnItemClickListener(new StatusSelectListener() {

        @Override
        public final void onStatusSelected(TweetText tweet) {
          showUserMenu(inReplyToScreenName, null, footerText);
        }
      });
    } else {
      // For a tweet the timestamp is the link; tapping it opens the tweet's URL with ACTION_VIEW,
      // and a missing handling app is only logged.
      footerText = (LinkClickableTextView) findViewById(R.id.tweet_detail_footer);
      final String timestamp = tweet.getCreatedAt(true);
      footerText.setTextWithLinks(tweet.getFooterTweetDetail(context), new String[]{timestamp});
      footerText.setOnItemClickListener(new StatusSelectListener() {

        @Override
        public final void onStatusSelected(TweetText text) {
          final String tweetURL = tweet.getTweetURL();
          final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetURL));
          try {
            getContext().startActivity(intent);
          } catch (ActivityNotFoundException e) {
            DebugLog.logException(e);
          }
        }
      });
    }
    // Periodically refresh the footer
    if (footerHandler == null) {
      // The handler is created only while footerHandler is null. Ticks that call setupFooter
      // therefore never start a second chain, and each tick schedules the next one
      // getUpdateFooterTime() ms later.
      footerHandler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
          setupFooter();
          this.sendEmptyMessageDelayed(0, tweet.getUpdateFooterTime());
        }
      };
      footerHandler.sendEmptyMessageDelayed(0, tweet.getUpdateFooterTime());
    }
  }

  /**
   * The superclass dismiss runs first, then the flag is set so pending callbacks stop, then the
   * bitmap and timer are released.
   */
  @Override
  public void dismiss() {
    super.dismiss();
    dismissed = true;
    // The ImageView drops the bitmap before it is recycled, so the view never holds a recycled
    // bitmap.
    if (thumbnailView != null) {
      thumbnailView.setImageBitmap(null);
    }
    if (thumbnail != null) {
      thumbnail.recycle();
      thumbnail = null;
    }
    if (footerHandler != null) {
      // Removing the pending what=0 message ends the self-rescheduling loop, because only
      // handleMessage posts the next one.
      footerHandler.removeMessages(0);
      footerHandler = null;
    }
  }

  /**
   * The layout must contain every view id the constructor and the loaders look up.
   */
  public int getLayoutId() {
    return R.layout.dialog_tweet_detail;
  }

  /**
   * Hook for subclasses, called once the icon is set up and before thumbnails load; empty here.
   */
  @SuppressWarnings("unused")
  protected void onLoaded() {
  }

  /**
   * Picks the displayed user (the retweeted user for a retweet, otherwise the sender), wires icon
   * taps to the user menu and shows the lock when that account is protected. The icon comes from
   * ImageCache if present; otherwise a placeholder is shown and a download is queued.
   */
  final void loadIcon() {
    iconView = (ImageView) findViewById(R.id.icon);
    final ImageView lockView = (ImageView) findViewById(R.id.tweet_locked_icon);
    LinearLayout iconLayout = (LinearLayout) findViewById(R.id.dialog_detail_lineaerlayout_icon);
    final User userInfo;
    if (tweet.isRT()) {
      userInfo = tweet.getRtUser();
    } else {
      userInfo = tweet.getSender();
    }
    final String screenName = userInfo.getScreenName();
    iconLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View v) {
        showUserMenu(screenName, userInfo, screenNameView);
      }
    });
    String icon_url = null;
    // Recomputed from the displayed user only, so after this a protected sender of a retweet no
    // longer counts.
    protectedUser = false;
    if (tweet.isRT()) {
      if (tweet.getRtUser().getProfileImageURL() != null) {
        icon_url = tweet.getRtUser().getProfileImageURL().toString();
      }
      if (tweet.getRtUser().isProtected()) {
        protectedUser = true;
      }
    } else {
      if (tweet.getSender().getProfileImageURL() != null) {
        icon_url = tweet.getSender().getProfileImageURL().toString();
      }
      if (tweet.getSender().isProtected()) {
        protectedUser = true;
      }
    }
    if (protectedUser) {
      lockView.setVisibility(View.VISIBLE);
    } else {
      lockView.setVisibility(View.INVISIBLE);
    }
    iconView.setTag(icon_url);
    Bitmap bitmap = ImageCache.getImageCache(context, icon_url);
    // A null URL or a cache miss shows the noimage drawable.
    if (icon_url != null && bitmap != null) {
      iconView.setImageBitmap(bitmap);
    } else {
      iconView.setImageResource(R.drawable.noimage);
    }
    // Example: on the first call with an uncached URL the placeholder is shown and a download is
    // queued. When it finishes, the callback runs loadIcon again, the cache now hits, the bitmap
    // is set, and nothing more is queued.
    if (icon_url != null && bitmap == null) {
      try {
        // The callback is stored in a field so this dialog keeps a reference to it while the
        // download is queued.
        imageCallback = new ImageLoadCallback() {

          @Override
          public void onImageLoaded() {
            loadIcon();
          }
        };
        ImageDownloadManager.enqueueSource(getContext(), imageCallback, icon_url);
      } catch (Exception e) {
        // If queueing throws, the error icon replaces the placeholder.
        DebugLog.logException(e);
        if (iconView != null) {
          iconView.setImageResource(R.drawable.error_icon);
        }
      }
    }
  }

  /**
   * Builds one row per entry in links, downloading the tweet's thumbnail when it is not already
   * cached, and sets what a tap on the thumbnail does.
   */
  private void loadThumbnails() {
    final LinearLayout layout = (LinearLayout) findViewById(R.id.dialog_tweet_detail_linearLayout);
    final List<String> linkList = new ArrayList<String>();
    String targetUrl = null;
    // Only the first link that is an image page or a YouTube URL is kept. For example, links
    // [article, image page, YouTube] yield just the image page.
    for (String url : tweet.getLinks()) {
      if (MediaUrl.isImagePage(url) || MediaUrl.isYoutubeUrl(url)) {
        targetUrl = url;
        break;
      }
    }
    if (targetUrl != null) {
      linkList.addAll(Arrays.asList(new String[] {targetUrl}));
    }
    links = linkList.toArray(new String[0]);
    thumbnailIndex = -1;
    for (int i = 0; i < links.length; i++) {
      // Inflated with a null root, so the row gets its layout parameters only when it is added to
      // the layout below.
      View linkView = LayoutInflater.from(context).inflate(R.layout.link_thumbnail, null);
      AppPreferences.applyTextSize(context, linkView);
      final String url = links[i];
      final ProgressBar bar = (ProgressBar) linkView.findViewById(R.id.link_thumbnail_get_image_progress);
      if (thumbnailIndex >= 0 && thumbnailIndex != i) {
        ((ImageView) linkView.findViewById(R.id.link_thumbnail_image)).setVisibility(View.GONE);
        bar.setVisibility(View.GONE);
      } else {
        final View view = linkView;
        thumbnailView = (ImageView) linkView.findViewById(R.id.link_thumbnail_image);
        // Two tags are used: the keyed tag holds the link URL that the click handler reads, and
        // the plain tag holds the thumbnail image URL.
        thumbnailView.setTag(R.id.link_thumbnail_image, url);
        if (MediaUrl.isImagePage(url) || MediaUrl.isYoutubeUrl(url)) {
          thumbnailIndex = i;
          thumbnailView.setTag(tweet.getThumbnailURL());
          thumbnailView.setVisibility(View.VISIBLE);
          final String thumbnailURL = tweet.getThumbnailURL();
          final ImageState state = ImageCache.getImageState(thumbnailURL);
          // A cached image is decoded scaled to the screen. If decoding returns null, thumbnail
          // stays null and the download path below runs instead.
          if (state == ImageState.CACHED) {
            byte[] result = ImageCache.getImageBytes(context, thumbnailURL);
            Bitmap bitmap = BitmapUtils.decodeScaledToScreen(context, result);
            if (bitmap != null) {
              bar.setVisibility(View.GONE);
              thumbnail = bitmap;
              thumbnailBytes = result;
              thumbnailView.setImageBitmap(thumbnail);
              showPlayIcon(view, thumbnailURL);
            }
          }
          if (thumbnail == null) {
            DebugLog.verbose(url + "の画像サムネイル読み込みを開始");
            bar.setVisibility(View.VISIBLE);
            final DownloadCallback loadCallback = new DownloadCallback() {

              @Override
              public final void onDone() {
                DebugLog.verboseMark();
                // The dialog may already be gone when the download ends, and its bitmap recycled.
                if (dismissed) {
                  return;
                }
                byte[] result = ImageCache.getImageBytes(context, thumbnailURL);
                Bitmap bitmap = BitmapUtils.decodeScaledToScreen(context, result);
                bar.setVisibility(View.GONE);
                // A failed decode hides the progress bar and shows an error dialog whose OK button
                // closes it.
                if (bitmap != null) {
                  thumbnail = bitmap;
                  thumbnailBytes = result;
                  thumbnailView.setImageBitmap(thumbnail);
                  showPlayIcon(view, thumbnailURL);
                } else {
                  confirmDialog = DialogFactory.newErrorDialog(context,
                      context.getString(R.string.dialog_message_error_thumbnail),
                      new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                          if (v.getTag().equals(DialogButton.OK.toString())) {
                            confirmDialog.dismiss();
                          }
                        }
                      });
                  confirmDialog.show();
                }
              }
            };
            // The download uses the account's Twitter instance; onDone reads the result back from
            // ImageCache rather than receiving it.
            final ImageDownloadTask task = new ImageDownloadTask(context, account.getTwitter(), loadCallback,
                thumbnailURL);
            task.execute();
          }
        } else {
          thumbnailView.setVisibility(View.GONE);
          bar.setVisibility(View.GONE);
        }
        thumbnailView.setOnClickListener(new View.OnClickListener() {

          @Override
          public final void onClick(View v) {
            // The tap works from the link URL in the keyed tag, and tco is its t.co form used for
            // browsers and image dialogs.
            final String tag = ((ImageView) v).getTag(R.id.link_thumbnail_image).toString();
            final String tco = tweet.getTcoUrlFromExpandedUrl(tag);
            // Only http and https links react to a tap.
            if (tag != null && (tag.startsWith("http://") || tag.startsWith("https://"))) {
              if (MediaUrl.isImagePage(tag)) {
                // With the thumbnail loaded, the image submenu appears. Otherwise a full image
                // dialog opens, and when it completes this dialog closes.
                if (thumbnail != null) {
                  showImageMenu(tag);
                } else {
                  final ProgressImageDialog imgView = new ProgressImageDialog(context, account, timeline, tag, tco);
                  imgView.setCallback(new Callback() {

                    @Override
                    public final void onComplete() {
                      dismiss();
                    }
                  });
                  imgView.show();
                }
              } else {
                Intent intent;
                // A YouTube link opens as is; any other link opens through its t.co form. Either
                // way this dialog closes after the attempt, even when no app can handle the
                // intent.
                if (MediaUrl.isYoutubeUrl(tag)) {
                  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tag));
                } else {
                  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tco));
                }
                ActivityLifecycleHook.logEvent("OPEN_BROWSER");
                try {
                  getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                  DebugLog.logException(e);
                }
                dismiss();
              }
            }
          }
        });
      }
      // addView rejects a child that already has a parent, so any existing parent gives the row up
      // first.
      ViewGroup parent = (ViewGroup) linkView.getParent();
      if (parent != null) {
        parent.removeView(linkView);
      }
      layout.addView(linkView);
    }
  }

  /**
   * Shows the play overlay only for YouTube; callers pass the thumbnail URL as the tag.
   */
  static void showPlayIcon(View view, String tag) {
    if (MediaUrl.isYoutubeUrl(tag)) {
      view.findViewById(R.id.link_play_icon).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds a four-item menu for one user (their timeline, profile, a reply, and a search for
   * tweets to them) and runs the chosen action. The opener view is the menu's anchor.
   */
  protected final void showUserMenu(final String screenName, final User user, final View opener) {
    // A null user, as from the DM footer, is replaced by a DummyUser built from the screen name,
    // so later actions always have a User.
    final User user1 = (user == null) ? new DummyUser(screenName) : user;
    final List<SubMenuItem> items = new ArrayList<SubMenuItem>();
    items.add(new SubMenuItem(TimelineAction.SHOW_TL, context.getString(R.string.usersubmenu_timeline, screenName),
        R.drawable.sub_home_ic));

    items.add(new SubMenuItem(TimelineAction.SHOW_PROFILE, context.getString(R.string.usersubmenu_profile, screenName),
        R.drawable.sub_prof_ic));

    items.add(new SubMenuItem(TimelineAction.SEND_TWEET, context.getString(R.string.usersubmenu_tweet, screenName),
        R.drawable.sub_tweet_ic));

    items.add(new SubMenuItem(TimelineAction.SEARCH_TO_USER_TWEET, context.getString(
        R.string.usersubmenu_search_tweet, screenName), R.drawable.sub_sear_ic));

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

      @Override
      public final void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
        // pos indexes items, which holds the entries in the order they were added.
        final SubMenuPayload payload = items.get(pos).getPayload();
        if (payload == TimelineAction.SHOW_TL) {
          // For a muted user an unmute dialog appears instead of the timeline, and this dialog
          // stays open.
          if (MuteEntry.isUserMuted(context, account.getId(), user1)) {
            muteDialog = MuteEntry.createUnmuteDialogForDialog(TweetDetailDialog.this, context,
                timeline, tabIndex, account.getId(), user1);
            muteDialog.show();
            userMenu.dismiss();
          } else {
            // A user-timeline tab is added to the host, then both the menu and this dialog close.
            TweetTimeline tlView = new TweetTimeline(account.getId(), tabIndex, context, TimelineType.USER_TL, user1);
            timeline.addTab(tlView);
            userMenu.dismiss();
            TweetDetailDialog.this.dismiss();
          }
        } else if (payload == TimelineAction.SHOW_PROFILE) {
          userMenu.dismiss();
          TweetDetailDialog.this.dismiss();
          // This dialog closes before the profile dialog is shown.
          final ProfileLoadingDialog detailDialog = new ProfileLoadingDialog(context, timeline, account, tabIndex, user1);
          detailDialog.show();
        } else if (payload == TimelineAction.SEND_TWEET) {
          // The composer starts with "@name " so the user types straight after the mention.
          final TweetSendingDialog sendDialog = new TweetSendingDialog(context, timeline, account, "@" + screenName + " ",
              TweetType.NEW);

          // While the timeline is active the user confirms first; only YES opens the composer and
          // closes this dialog, and any button closes the confirmation.
          if (timeline.isActive()) {
            confirmDialog = ((TabViewActivity) context).showConfirmDialog(new View.OnClickListener() {

              @Override
              public final void onClick(View v) {
                if (v.getTag().equals(DialogButton.YES.toString())) {
                  timeline.setDialog(sendDialog);
                  sendDialog.show();
                  TweetDetailDialog.this.dismiss();
                }
                confirmDialog.dismiss();
              }
            });
            confirmDialog.show();
          } else {
            timeline.setDialog(sendDialog);
            sendDialog.show();
            TweetDetailDialog.this.dismiss();
          }
        } else if (payload == TimelineAction.SEND_DM) {
          userMenu.dismiss();
          TweetDetailDialog.this.dismiss();
          final DirectMessageDialog dmDialog = new DirectMessageDialog(context, timeline, account, user1);
          if (timeline.isPaused()) {
            confirmDialog = ((TabViewActivity) context).showDmSendConfirm(new View.OnClickListener() {

              @Override
              public final void onClick(View v) {
                if (v.getTag().equals(DialogButton.YES.toString())) {
                  timeline.showMenu2();
                  timeline.setDialog(dmDialog);
                  dmDialog.show();
                }
                confirmDialog.dismiss();
              }
            });
            confirmDialog.show();
          } else {
            timeline.setDialog(dmDialog);
            dmDialog.show();
          }
        } else if (payload == TimelineAction.SEARCH_TO_USER_TWEET) {
          // The search query is "to:" followed by the screen name, and it opens as a new tab
          // titled from a string resource.
          String query = "to:" + screenName;
          final String tabTitle = getContext().getString(
              R.string.tab_timeline_bar_search_to_user_tweet,
              screenName);
          final TweetTimeline timelineTab = new TweetTimeline(account.getId(), tabIndex, context, query, tabTitle);
          timeline.addTab(timelineTab);
          userMenu.dismiss();
          TweetDetailDialog.this.dismiss();
        }
        // Closes the menu after every choice, including the reply branch, which does not close it
        // itself.
        userMenu.dismiss();
      }
    };
    // A new menu is built only when SubMenuDialog reports none showing, so repeated taps do not
    // stack menus.
    if (!SubMenuDialog.isShown()) {
      userMenu = new SubMenuDialog(context, "@" + screenName, items, onItemClickListener, opener);
      userMenu.show();
    }
  }

  /**
   * Assigned just before the menu is shown; the item listener reads it to close the menu.
   */
  SubMenuDialog userMenu;

  /**
   * Tab position in the host, passed to new tabs, link handling and profile or mute dialogs.
   */
  int tabIndex;

  @SuppressWarnings("unused")
  protected void onTweetError(TwitterException e, TweetAction action) {
  }

  /**
   * Replaces the held element and passes it to the timeline with the action. A DELETE also closes
   * the dialog, since the tweet shown no longer exists.
   */
  protected void updateTweet(TimelineElement tweet, TweetAction action) {
    this.tweet = tweet;
    timeline.appendTimeline(this.tweet, action);
    if (action == TweetAction.DELETE) {
      dismiss();
    }
  }

  ProgressImageDialog imageDialog;

  @Override
  public void processLink(AutoLinkType type, String text, String expandedUrl, String originalUrl, View view) {
    final LinkHandler2 handler = new LinkHandler2(context, timeline, account, tabIndex);
    if (type == AutoLinkType.URL) {
      if (MediaUrl.isImagePage(expandedUrl)) {
        imageDialog = new ProgressImageDialog(context, account, timeline, expandedUrl, originalUrl);
        if (imageDialog != null) {
          imageDialog.setCallback(new Callback() {

            @Override
            public final void onComplete() {
              dismiss();
            }
          });
          imageDialog.show();
        }
        return;
      }
    }
    handler.handleLinkWithCallback(type, text, expandedUrl, originalUrl, view, new jp.norrato.jigtwi.android.view.Callback() {

      @Override
      public final void onDone() {
        dismiss();
        handler.clearCallback();
      }
    });
  }

  SubMenuDialog imageMenu;

  /**
   * Menu for a loaded thumbnail, anchored to thumbnailView. It is reached from a thumbnail tap
   * only after thumbnail, and therefore thumbnailBytes, has been set.
   */
  public final void showImageMenu(final String imageUrl) {
    final List<SubMenuItem> items = new ArrayList<SubMenuItem>();
    items.add(new SubMenuItem(LinkAction.BROWSER, context.getString(R.string.submenu_image_url_browser), R.drawable.sub_look_ic));

    items.add(new SubMenuItem(LinkAction.URL_TWEET, context.getString(R.string.submenu_image_url_tweet), R.drawable.sub_tweet_ic));

    items.add(new SubMenuItem(LinkAction.IMAGE_SAVE, context.getString(R.string.submenu_image_save), R.drawable.sub_save_ic));

    items.add(new SubMenuItem(LinkAction.IMAGE_VIEW, context.getString(R.string.submenu_image_view), R.drawable.sub_pict_ic));

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

      @Override
      public final void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
        DebugLog.verboseMark();
        final SubMenuPayload payload = items.get(pos).getPayload();
        // Viewing closes the menu at once; this dialog closes only when the image dialog
        // completes.
        if (payload == LinkAction.IMAGE_VIEW) {
          imageMenu.dismiss();
          final String tco = tweet.getTcoUrlFromExpandedUrl(imageUrl);
          final ProgressImageDialog imgView = new ProgressImageDialog(context, account, timeline, imageUrl, tco);
          imgView.setCallback(new Callback() {

            @Override
            public final void onComplete() {
              dismiss();
            }
          });
          imgView.show();
        } else if (payload == LinkAction.BROWSER) {
          // The browser gets the t.co form of the image URL, and this dialog closes even if no app
          // can open it.
          final String tco = tweet.getTcoUrlFromExpandedUrl(imageUrl);
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tco));
          ActivityLifecycleHook.logEvent("OPEN_BROWSER");
          try {
            getContext().startActivity(intent);
          } catch (ActivityNotFoundException e) {
            DebugLog.logException(e);
          }

          imageMenu.dismiss();
          TweetDetailDialog.this.dismiss();
        } else if (payload == LinkAction.URL_TWEET) {
          // The composer is prefilled with a space and the image URL; the same confirm-first rule
          // as the user menu applies while the timeline is active.
          final TweetSendingDialog sendDialog = new TweetSendingDialog(context, timeline, account, " " + imageUrl,
              TweetType.TWEET_URL);
          if (timeline.isActive()) {
            confirmDialog = ((TabViewActivity) context).showConfirmDialog(new View.OnClickListener() {

              @Override
              public final void onClick(View v) {
                if (v.getTag().equals(DialogButton.YES.toString())) {
                  timeline.setDialog(sendDialog);
                  sendDialog.show();
                  imageMenu.dismiss();
                  TweetDetailDialog.this.dismiss();
                }
                confirmDialog.dismiss();
              }
            });
            confirmDialog.show();
          } else {
            timeline.setDialog(sendDialog);
            sendDialog.show();
            imageMenu.dismiss();
            TweetDetailDialog.this.dismiss();
          }
        } else if (payload == LinkAction.IMAGE_SAVE) {
          // checkStorage returns null when saving can go ahead, otherwise a message that is shown
          // in an error dialog.
          String error = FileStorage.checkStorage(context, true);
          if (error == null) {
            // Saves the thumbnail's original bytes; a null Uri means saving failed.
            final Uri saved = FileStorage.saveImage(context.getContentResolver(), thumbnailBytes);
            if (saved != null) {
              Toast.makeText(context, context.getString(R.string.toast_save_image), Toast.LENGTH_LONG).show();
            } else {
              confirmDialog = DialogFactory.newErrorDialog(
                  context,
                  context.getString(R.string.dialog_message_error_save_image),
                  new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                      confirmDialog.dismiss();
                    }
                  });
              confirmDialog.show();
            }
          } else {
            confirmDialog = DialogFactory.newErrorDialog(context, error, new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                if (v.getTag().equals(DialogButton.OK.toString())) {
                  confirmDialog.dismiss();
                }
              }
            });
            confirmDialog.show();
          }
          // The menu closes whatever the save result, while this dialog stays open.
          imageMenu.dismiss();
        }
      }
    };
    // Same single-menu guard as the user menu.
    if (!SubMenuDialog.isShown()) {
      imageMenu = new SubMenuDialog(context, context.getString(R.string.dialog_title_image), items, onItemClickListener,
          thumbnailView, true);
      imageMenu.show();
    }
  }

}
