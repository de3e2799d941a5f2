/*
 * Adapts a list of TimelineElement items into timeline rows, choosing a row layout per item and
 * filling it from the item and from AppPreferences. getItemViewType sorts each item into a
 * TweetRowType and keeps row 0 in a separate set of types. getView locks the item and calls
 * bindRow, which restores a freed item, inflates or reuses a view with its TweetViewHolder, and
 * then runs the configure* methods in turn over the holder. Link taps, item clicks and long
 * presses are passed on to TabTimeline, TabViewHost or a LinkHandler2. Balloon padding sizes are
 * cached in static fields that every instance shares.
 */
package jp.norrato.jigtwi.android.timeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadManager;
import jp.norrato.jigtwi.android.dl_img.ImageSize;
import jp.norrato.jigtwi.android.dl_img.ImageState;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.pref.BalloonTransparency;
import jp.norrato.jigtwi.android.pref.IconPosition;
import jp.norrato.jigtwi.android.pref.NameDisplayMode;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.AutoLinkType;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.MediaUrl;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import jp.norrato.jigtwi.android.view.LinkHandler;
import jp.norrato.jigtwi.android.view.LinkHandler2;
import jp.norrato.jigtwi.android.view.StatusSelectListener;
import jp.norrato.jigtwi.android.view.Updatable;

import twitter4j.Twitter;

/**
 * ArrayAdapter over TimelineElement rows; as a LinkHandler it passes link taps from balloon text
 * on to LinkHandler2.
 */
public class TweetAdapter extends ArrayAdapter implements LinkHandler {
  private static final int LAYOUT_ID = R.layout.timeline_tweet;
  /**
   * The same list object that is passed to the superclass, read directly by index in getView and
   * bindRow.
   */
  private List mItems;
  private LayoutInflater mInflater;
  Context mContext;
  /**
   * May be null, so every callback checks it before use; setTabTimeline replaces it.
   */
  TabTimeline mTabTimeline;
  private TimelineType mTimelineType;
  /**
   * Host that is asked whether an account is set, which tweet tabs are open and which tab is
   * current, and that takes long-press inserts.
   */
  TabViewHost mTabViewListener;
  /**
   * Id of the account this timeline belongs to; used for mute checks, text building, the self test
   * in configureBalloonResource and account lookup.
   */
  private long mAccountId;
  /**
   * Twitter client handed to the image download manager when inline thumbnails are queued.
   */
  private Twitter mTwitter;
  /**
   * Screen name that getItemViewType tests items against to pick the mention row types.
   */
  private String mScreenName;
  /**
   * Index of this adapter's tab, compared with the host's current tab and passed on long-press
   * inserts and link handling.
   */
  int mTabIndex;

  /**
   * Only the id, client and screen name are kept from the account; processLink and copy look the
   * Account up again through the host by id.
   */
  public TweetAdapter(TabTimeline tabTimeline, Context context,
      List items, TimelineType timelineType, TabViewHost listener,
      Account account, int pos) {
    super(context, LAYOUT_ID, items);
    mContext = context;
    mTabTimeline = tabTimeline;
    mItems = items;
    mInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mTimelineType = timelineType;
    mTabViewListener = listener;
    mAccountId = account.getId();
    mTwitter = account.getTwitter();
    mScreenName = account.getScreenName();
    mTabIndex = pos;
  }

  /**
   * Returns the live backing list, not a copy, so changes to it show up in the adapter.
   */
  public List getItemList() {
    return mItems;
  }

  /**
   * Returns an index below getViewTypeCount: the plain ordinal for most rows, or ordinal plus the
   * number of row types for row 0, so row 0's views are only recycled into row 0.
   */
  @Override
  public int getItemViewType(int position) {
    // the first row gets its own set of view types
    int addPosition = 0;
    if (position == 0) {
      addPosition = TweetRowType.values().length;
    }

    TimelineElement item = (TimelineElement) getItem(position);
    if (item.isBlank()) {
      return TweetRowType.BLANK.ordinal() + addPosition;
    }

    boolean self;
    // A retweet never counts as the user's own, and with the icon position set to LEFT no row
    // does, so OWNER types are used only with a non-left icon position.
    if (item.isRT()) {
      self = false;
    } else {
      self = item.isOwner();
    }
    if (AppPreferences.getIconPosition() == IconPosition.LEFT) {
      self = false;
    }

    // mention relative
    if (mTimelineType != TimelineType.DM
        && mTimelineType != TimelineType.MENTIONS
        && item.isToUserTweet(mScreenName)) {
      // Replies addressed to the user get their own types in every timeline except DM and
      // mentions.
      if (self) {
        return TweetRowType.OWNER_TO_ME.ordinal() + addPosition;
      } else {
        return TweetRowType.NORMAL_TO_ME.ordinal() + addPosition;
      }
      // mention relative end
    } else if (self) {
      return TweetRowType.OWNER.ordinal() + addPosition;
    } else {
      return TweetRowType.NORMAL.ordinal() + addPosition;
    }
  }

  /**
   * For example, with N row types the indices run from 0 to 2N-1, where N to 2N-1 belong to row 0.
   */
  @Override
  public int getViewTypeCount() {
    // one set of types for the first row, one for the others
    return TweetRowType.values().length * 2;
  }

  @SuppressLint("NewApi")
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // MemoryManager frees rows on a thread of its own, and TimelineElement.freeMemoryToDB clears a
    // row under the row's lock, so the row is bound under the same lock.
    synchronized (mItems.get(position)) {
      return bindRow(position, convertView, parent);
    }
  }

  /**
   * Binds one row under the item's lock; blank rows return early after setting their load state,
   * and all other rows go through the configure* steps in a fixed order.
   */
  private View bindRow(final int position, View convertView, ViewGroup parent) {

    boolean isMuted = false;
    final TimelineElement item = (TimelineElement) mItems.get(position);

    // The flag stays set while the row is being bound and is cleared on both return paths below.
    item.setProcessingInTweetAdapter(true);

    // A freed item must be reloaded before any getter is read; restoreItem throws if that fails.
    restoreItem(item);

    isMuted = MuteEntry.isElementMuted(mContext, mAccountId, item);

    // Folds row 0's shifted type back into the range of ordinals, e.g. NORMAL.ordinal()+N becomes
    // NORMAL.ordinal(), so it can index TweetRowType.values().
    int viewType = this.getItemViewType(position);
    if (viewType >= TweetRowType.values().length) {
      viewType -= TweetRowType.values().length;
    }
    TweetRowType rowType = TweetRowType.values()[viewType];

    TweetViewHolder holder = null;
    View v = null;
    if (convertView != null) {
      holder = (TweetViewHolder) convertView.getTag();
      v = convertView;
    }

    // A recycled view is reused only when its holder was built for the current color scheme
    // (holder.position stores the scheme ordinal) and for the same row type; otherwise a fresh
    // layout is inflated.
    if (v == null || holder == null
        || holder != null
        && (holder.position != AppPreferences.getColorScheme().ordinal() || holder.rowType != rowType)) {
      v = mInflater.inflate(rowType.getLayoutResId(), parent, false);
      holder = new TweetViewHolder();
      holder.position = AppPreferences.getColorScheme().ordinal();
      holder.rowType = rowType;
      if (rowType == TweetRowType.BLANK) {
        holder.actionBar = v.findViewById(R.id.tweet_blank);
        holder.footer = v.findViewById(R.id.tweet_blank_image);
        holder.divider = v.findViewById(R.id.tweet_blank_progress);
        holder.countView = (TextView) v.findViewById(R.id.tweet_blank_text);
      } else {
        holder.rowView = v.findViewById(R.id.timeline_tweet);
        holder.avatar = (ImageView) v.findViewById(R.id.icon);
        holder.secondAvatar = (ImageView) v
            .findViewById(R.id.tweet_locked_icon);
        holder.contentView = v.findViewById(R.id.tweet_balloon);
        holder.textView = (LinkClickableTextView) v.findViewById(R.id.balloon);
        holder.quotedTextView = (LinkClickableTextView) v
            .findViewById(R.id.tweet_balloon_username);
        holder.nameView = (TextView) v
            .findViewById(R.id.tweet_balloon_timestamp);
        holder.timeView = (TextView) v.findViewById(R.id.tweet_footer);
        holder.replyIcon = (ImageView) v.findViewById(R.id.tweet_picture_icon);
        holder.retweetIcon = (ImageView) v.findViewById(R.id.tweet_movie_icon);
        holder.favoriteIcon = (ImageView) v.findViewById(R.id.tweet_fav_icon);
        holder.lockIcon = (ImageView) v.findViewById(R.id.tweet_retweet_icon);
        holder.appliedStyleId = rowType.getStyleId();
        holder.menu = v.findViewById(R.id.timeline_tweet_pull_to_refresh_back);
        holder.checkBox = (CheckBox) v
            .findViewById(R.id.tweet_multi_reply_check);
        holder.thumbnail = (ImageView) v
            .findViewById(R.id.tweet_balloon_inline_image);

        // The first non-blank inflation reads all eight padding sizes from resources; -1 marks
        // them as not loaded yet.
        if (sOwnerBalloonPaddingLeft == -1) {
          Resources r = mContext.getResources();
          sOwnerBalloonPaddingLeft = r.getDimensionPixelSize(R.dimen.timeline_owner_balloon_padding_left);
          sOwnerBalloonPaddingTop = r.getDimensionPixelSize(R.dimen.timeline_owner_balloon_padding_top);
          sOwnerBalloonPaddingRight = r.getDimensionPixelSize(R.dimen.timeline_owner_balloon_padding_right);
          sOwnerBalloonPaddingBottom = r.getDimensionPixelSize(R.dimen.timeline_owner_balloon_padding_bottom);
          sBalloonPaddingLeft = r.getDimensionPixelSize(R.dimen.timeline_balloon_padding_left);
          sBalloonPaddingTop = r.getDimensionPixelSize(R.dimen.timeline_balloon_padding_top);
          sBalloonPaddingRight = r.getDimensionPixelSize(R.dimen.timeline_balloon_padding_right);
          sBalloonPaddingBottom = r.getDimensionPixelSize(R.dimen.timeline_balloon_padding_bottom);
        }

        // OWNER-type rows get the owner balloon padding and all other rows the normal padding;
        // configureBalloonResource may reset this later when the style changes.
        if (rowType == TweetRowType.OWNER
            || rowType == TweetRowType.OWNER_TO_ME) {
          holder.contentView.setPadding(sOwnerBalloonPaddingLeft, sOwnerBalloonPaddingTop, sOwnerBalloonPaddingRight, sOwnerBalloonPaddingBottom);
        } else {
          holder.contentView.setPadding(sBalloonPaddingLeft, sBalloonPaddingTop, sBalloonPaddingRight, sBalloonPaddingBottom);
        }
      }

      v.setTag(holder);
    }
    // The position tag is written on every bind, including reused views, so it always matches the
    // row being shown.
    v.setTag(R.id.tweet_position, Integer.valueOf(position));

    AppPreferences.applyTextSize(mContext, v);

    // Stops any insert animation left on a recycled view before the view is bound again.
    if (holder.rowView != null) {
      holder.rowView.clearAnimation();
    }

    if (rowType == TweetRowType.BLANK) {
      // The listener is set again on every bind because it captures this row's position.
      holder.actionBar.setOnClickListener(new OnClickListener() {
        public final void onClick(View view) {
          if (mTabTimeline != null) {
            mTabTimeline.onBlankClick(position);
          }
        }
      });
      // While loading, the row shows the progress view and fixed text; otherwise it shows the
      // image and a themed background and color taken from ColoringCache.
      if (item.isBlankLoading()) {
        holder.actionBar.setBackgroundResource(R.drawable.ptr_bg);
        holder.footer.setVisibility(View.GONE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.countView.setText(R.string.timeline_tweet_blank_loading);

        int colorId = R.color.button_black_text_color;
        holder.countView.setTextColor(mContext.getResources().getColor(colorId));
      } else {
        int resId = ColoringCache.getAttrResourceId(mContext, 11);
        holder.actionBar.setBackgroundResource(resId);
        holder.footer.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.GONE);
        holder.countView.setText(R.string.timeline_tweet_blank);

        int attrId = 8;
        int colorId = ColoringCache.getAttrResourceId(mContext, attrId);
        holder.countView.setTextColor(mContext.getResources().getColor(colorId));
      }
      item.setProcessingInTweetAdapter(false);
      return v;
    }

    // A new click listener is set each time so that the position it captures is current.
    v.setOnClickListener(new OnClickListener() {
      public final void onClick(View view) {
        if (mTabTimeline != null) {
          mTabTimeline.onItemClick(position);
        }
      }
      });
    // Each touch is fed to a gesture detector; the listener returns false so the normal click
    // handling still runs.
    v.setOnTouchListener(new OnTouchListener() {
      private GestureDetector gestureDetector = new GestureDetector(
        mContext,
        new GestureDetector.SimpleOnGestureListener() {
          public final void onLongPress(MotionEvent e) {
            // A long press inserts this item into the host only when no account is set and
            // TabViewActivity reports a pending reload.
            if (!mTabViewListener.isAccountSet()
                && TabViewActivity.isPendingReload()) {
              mTabViewListener.insertElement(mTabIndex, item);
            }
            super.onLongPress(e);
          }
          }
        );

      public final boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
      }
      });

    final NameDisplayMode nameDisplay = AppPreferences.getNameDisplay();
    List audit = null;
    audit = item.getTLTextElement(mAccountId, mContext, nameDisplay);
    // A missing sender is treated as fatal, since the steps below read the sender's profile and
    // protected flag.
    if (item.getSender() == null) {
      throw new Error("item.getSender() == null, tweetId = "
          + item.getTweetId());
    }

    // The order matters: configureBalloonResource reads holder.rowType and holder.appliedStyleId,
    // and configureInlineImage depends on the visibility set by configureVisibilityImages.
    this.configureBalloonText(holder, item, audit, position);

    this.configureNameView(holder, item);

    this.configureTimestampView(holder, item);

    this.configureFooterView(holder, item);

    this.configureBalloonResource(holder, item, viewType);

    // isYoutube picks the movie icon and the movie placeholder over the picture ones.
    boolean isYoutube = item.hasThumbnailURL() && MediaUrl.isYoutubeUrl(item.getThumbnailURL());
    configureVisibilityImages(holder, item, isYoutube);

    this.configureVisibilityLockedIcon(holder, item);

    this.configureIconImage(holder, item);

    this.configureInlineImage(holder, item, isYoutube);

    this.configureMultiReply(holder, item);

    // Only row 0 keeps the layout's padding on this view; the separate view types mean a row-0
    // view is never reused for another position.
    if (holder.menu != null && position != 0) {
      holder.menu.setPadding(0, 0, 0, 0);
    }

    // A muted row is still fully bound; only its content view is hidden.
    if (isMuted) {
      holder.rowView.setVisibility(View.GONE);
    } else {
      holder.rowView.setVisibility(View.VISIBLE);
    }
    // Plays once per item: the flag is cleared right after the animation starts, so later binds of
    // row 0 do not slide again.
    if (position == 0 && item.shouldInsertAnimation() && !isMuted) {
      // Slides in from the right by the row's width; a view that has not been laid out has width
      // 0, so it starts without any offset.
      TranslateAnimation anim = new TranslateAnimation(
          holder.rowView.getWidth(), 0.0F, 0.0F, 0.0F);
      anim.setDuration(300L);
      anim.setFillAfter(true);
      holder.rowView.startAnimation(anim);
      item.setShouldInsertAnimation(false);
    }

    item.setProcessingInTweetAdapter(false);

    return v;
  }

  /**
   * Synchronizes on the item again, which works while getView already holds that lock because Java
   * monitors are reentrant; if a freed item cannot be restored, the error is logged and an Error
   * is thrown.
   */
  protected void restoreItem(TimelineElement item) {
    synchronized (item) {
      if (item.isFreed()) {
        if (!item.restore(mContext)) {
          DebugLog.error("DBからの復元に失敗！");
          throw new Error("DBからの復元に失敗！");
        } else {
          DebugLog.verbose("DBからの復元に成功！");
        }
      }
    }
  }

  /**
   * Loads the balloon text elements into the text view and wires up link taps, background clicks
   * and long presses.
   */
  protected void configureBalloonText(TweetViewHolder holder,
      final TimelineElement item, List audit, final int position) {
    final LinkClickableTextView tv = holder.textView;
    StatusSelectListener listener = null;
    // Link taps are handled only when no account is set; otherwise the listener stays null and is
    // set to null on the view below.
    if (!this.mTabViewListener.isAccountSet()) {
      listener = new StatusSelectListener() {
        public final void onStatusSelected(TweetText tt) {
          if (!mTabViewListener.isAccountSet()) {
            String title = tt.getText();
            String expanded = null;
            String original = null;
            // Only URL entities pass along the expanded and original URL; all other entity types
            // pass nulls for both.
            if (tt.getEntityType() == AutoLinkType.URL) {
              expanded = tt.getExpandedUrl();
              original = tt.getUrl();
              TweetAdapter.this.processLink(tt.getEntityType(),
                  title, expanded, original, tv);
            } else {
              TweetAdapter.this.processLink(tt.getEntityType(),
                  title, null, null, tv);
            }
          }
        }
      };
    }
    tv.setItems(audit, false);
    tv.enableSideMargin();
    tv.setOnItemClickListener(listener);
    // Tapping the text outside a link acts like tapping the row.
    tv.setOnBackgroundClickListener(new Updatable() {
      public final void onRefresh() {
        if (mTabTimeline != null) {
          mTabTimeline.onItemClick(position);
        }
      }
      });
    // This repeats the row's long-press handling on the text view, because that view handles its
    // own touch events.
    tv.setOnTouchListener(new OnTouchListener() {
      GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
        public final void onLongPress(MotionEvent e) {
          if (!mTabViewListener.isAccountSet()
              && TabViewActivity.isPendingReload()) {
            mTabViewListener.insertElement(mTabIndex, item);
          }
          super.onLongPress(e);
        }
      });

      public final boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
      }
      }
    );
  }

  /**
   * Shows the top line of the row from getTLTextElementTop; the boolean passed to setItems is the
   * item's retweet flag.
   */
  protected void configureNameView(TweetViewHolder holder, final TimelineElement item) {
    final LinkClickableTextView tv = holder.quotedTextView;
    final NameDisplayMode nameDisplay = AppPreferences.getNameDisplay();
    final List audit = item.getTLTextElementTop(mAccountId, mContext,
        nameDisplay);

    tv.setItems(audit, item.isRT());
    tv.enableSingleLine();

    tv.setOnTouchListener(new OnTouchListener() {
      GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
        public final void onLongPress(MotionEvent e) {
          if (!mTabViewListener.isAccountSet()
              && TabViewActivity.isPendingReload()) {
            mTabViewListener.insertElement(mTabIndex, item);
          }
          super.onLongPress(e);
        }
      });

      public final boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
      }
      }
    );
  }

  /**
   * Writes the creation time into holder.nameView, always with the absolute-time flag set to
   * false.
   */
  protected void configureTimestampView(TweetViewHolder holder,
      TimelineElement item) {
    boolean showAbsoluteTime = false;
    holder.nameView.setText(item.getCreatedAt(showAbsoluteTime));
  }

  /**
   * Builds the footer text; in the RETWEETS_OF_ME timeline the retweet count text, with a space in
   * front, comes first, e.g. " " + count text + footer.
   */
  protected void configureFooterView(TweetViewHolder holder,
      TimelineElement item) {
    // footer bar text
    TextView tv = holder.timeView;
    StringBuilder sb = new StringBuilder();
    if (mTimelineType == TimelineType.RETWEETS_OF_ME) {
      sb.append(" ");
      sb.append(item.getFooterRetweetCountText(mContext));
    }
    sb.append(item.getFooter(mContext));

    tv.setText(sb.toString());
  }

  /**
   * Chooses a balloon style id and applies its background only when it differs from what the view
   * already shows, then sets the background transparency.
   */
  protected void configureBalloonResource(TweetViewHolder holder,
      TimelineElement item, int viewType) {
    int styleId = holder.rowType.getStyleId();
    boolean self;
    // Self is decided by comparing the sender id with the account id, not by isOwner as in
    // getItemViewType, and is again forced false for retweets and for a left icon position.
    if (item.isRT()) {
      self = false;
    } else {
      self = item.getSender().getId() == mAccountId;
    }
    if (AppPreferences.getIconPosition() == IconPosition.LEFT) {
      self = false;
    }
    // A tweet whose tab is open in the host, while an account is set, takes priority over the
    // unread styles.
    if (mTabViewListener.isAccountSet()
        && mTabViewListener.isTabOpen(Long.valueOf(item.getTweetId()))) {
      if (self) {
        styleId = 2;
      } else {
        styleId = 1;
      }
    } else {
      if (mTimelineType == TimelineType.HOME_TL
          || mTimelineType == TimelineType.DM
          || mTimelineType == TimelineType.MENTIONS) {
        if (item.isUnread()) {
          if (self) {
            // Unread rows in home, DM and mention timelines get an unread style, except for the
            // to-me types, which keep their own style; viewType has already had row 0's offset
            // removed, so it compares directly with ordinals.
            if (viewType != TweetRowType.OWNER_TO_ME.ordinal()) {
              styleId = 7;
            }
          } else {
            if (viewType != TweetRowType.NORMAL_TO_ME.ordinal()) {
              styleId = 6;
            }
          }
        }
      }
    }

    View content = holder.contentView;
    // holder.appliedStyleId holds the last style id applied to this view, starting from the row
    // type's style at inflate. The background and padding are reloaded only when the style changes.
    if (styleId != holder.appliedStyleId) {
      int resId = ColoringCache.getAttrResourceId(mContext, styleId);
      content.setBackgroundResource(resId);
      if (self) {
        content.setPadding(sOwnerBalloonPaddingLeft, sOwnerBalloonPaddingTop, sOwnerBalloonPaddingRight, sOwnerBalloonPaddingBottom);
      } else {
        content.setPadding(sBalloonPaddingLeft, sBalloonPaddingTop, sBalloonPaddingRight, sBalloonPaddingBottom);
      }
    }

    // Transparency is applied only with a picture background active and a balloon background
    // present.
    if (AppPreferences.isPictureBackground()
        && mTabTimeline != null
        && mTabTimeline.getBackgroundImage() != null
        && content.getBackground() != null) {
      BalloonTransparency bt = AppPreferences.getBalloonTransparency();
      switch (bt) {
      case TRANSPARENT_25:
        // An alpha of 192 out of 255 keeps about 75% opacity, and 128 keeps about 50%; any other
        // setting leaves the alpha unchanged.
        content.getBackground().setAlpha(192);
        break;
      case TRANSPARENT_50:
        content.getBackground().setAlpha(128);
        break;
      default:
        break;
      }
    }

    // Recorded so that the next bind of this view can skip reloading an unchanged style.
    holder.appliedStyleId = styleId;
  }

  /**
   * Sets which of the media, favorite and retweeted-by-me indicator icons and the inline thumbnail
   * are visible.
   */
  protected void configureVisibilityImages(TweetViewHolder holder,
      TimelineElement item, boolean isMovie) {
    // An item with a thumbnail shows either the movie icon or the picture icon, never both; an
    // item without one shows neither.
    if (item.hasThumbnailURL()) {
      if (isMovie) {
        holder.replyIcon.setVisibility(View.GONE);
        holder.retweetIcon.setVisibility(View.VISIBLE);
      } else {
        holder.replyIcon.setVisibility(View.VISIBLE);
        holder.retweetIcon.setVisibility(View.GONE);
      }
    } else {
      holder.replyIcon.setVisibility(View.GONE);
      holder.retweetIcon.setVisibility(View.GONE);
    }
    // The thumbnail view is visible only when the item has a thumbnail URL and inline images are
    // enabled, which matches the early return in configureInlineImage.
    if (item.hasThumbnailURL() && AppPreferences.isInlineImage()) {
      holder.thumbnail.setVisibility(View.VISIBLE);
    } else {
      holder.thumbnail.setVisibility(View.GONE);
    }

    if (item.isFavorited()) {
      holder.favoriteIcon.setVisibility(View.VISIBLE);
    } else {
      holder.favoriteIcon.setVisibility(View.GONE);
    }
    if (item.isRetweetedByMe()) {
      holder.lockIcon.setVisibility(View.VISIBLE);
    } else {
      holder.lockIcon.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the protected marker for the retweeted user on retweets and for the sender otherwise; a
   * retweet without a retweeted user throws an Error.
   */
  protected void configureVisibilityLockedIcon(TweetViewHolder holder,
      TimelineElement item) {
    ImageView view = holder.secondAvatar;
    if (item.isRT()) {
      if (item.getRtUser() == null) {
        throw new Error("item.getRtUser() == null, tweetId = "
            + item.getTweetId());
      }
      if (item.getRtUser().isProtected()) {
        view.setVisibility(View.VISIBLE);
      } else {
        view.setVisibility(View.GONE);
      }
    } else if (item.getSender().isProtected()) {
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the avatar from the image cache, or a placeholder while it is queued for download;
   * retweets show the retweeted user's image.
   */
  protected void configureIconImage(TweetViewHolder holder, TimelineElement item) {
    ImageView icon = holder.avatar;
    String url = item.getSender().getProfileImageURL();
    if (item.isRT()) {
      url = item.getRtUser().getProfileImageURL();
    }
    if (url != null) {
      String u = url.toString();
      // タグを入れておく
      icon.setTag(u);
      // A state that matches none of the four branches leaves the icon as it was.
      ImageState state = ImageCache.getImageState(u);
      if (state == ImageState.CACHED) {
        Bitmap retImage = ImageCache.getImageCache(mContext, u,
                ImageSize.ICON, false);
        if (retImage != null) {
          icon.setImageBitmap(retImage);
        } else {
          icon.setImageResource(R.drawable.noimage);
        }
      } else if (state == ImageState.NONE) {
        // URLからBitmapデータをダウンロードする
        try {
          boolean high = false;
          // Icons for home, mentions, DM and list timelines are queued with high priority, and all
          // other timelines with normal priority.
          if (mTimelineType == TimelineType.HOME_TL
              || mTimelineType == TimelineType.MENTIONS
              || mTimelineType == TimelineType.DM
              || mTimelineType == TimelineType.LIST) {
            high = true;
          }
          ImageDownloadManager.enqueueUrl(mContext, u, high);

          icon.setImageResource(R.drawable.noimage);
        } catch (RejectedExecutionException rejc) {
          // If the executor refuses the task, the state is set back to NONE so that a later bind
          // queues the URL again.
          ImageCache.putImageState(u, ImageState.NONE);
          icon.setImageResource(R.drawable.noimage);
        } catch (Exception e) {
          // Any other failure while queuing shows the error icon but leaves the cache state
          // untouched.
          icon.setImageResource(R.drawable.error_icon);
        }
      } else if (state == ImageState.LOADING) {
        // ダウンロード中
        icon.setImageResource(R.drawable.noimage);
      } else if (state == ImageState.FAIL) {
        // ダウンロード失敗
        icon.setImageResource(R.drawable.error_icon);
      }
    }
  }

  /**
   * Fills the inline thumbnail from the cache, or queues the download through the Twitter client
   * and shows a picture or movie placeholder meanwhile.
   */
  protected void configureInlineImage(TweetViewHolder holder,
      TimelineElement item, boolean isMovie) {
    String url = item.getThumbnailURL();
    // With inline images off or no URL, the view is left as is; configureVisibilityImages has
    // already hidden it in both cases.
    if (!AppPreferences.isInlineImage() || url == null) {
      return;
    }
    ImageView inline = holder.thumbnail;

    inline.setTag(url);
    ImageState state = ImageCache.getImageState(url);
    int resId = R.drawable.noimage_pict;
    if (isMovie) {
      resId = R.drawable.noimage_movie;
    }
    if (state == ImageState.CACHED) {
      Bitmap image = ImageCache.getImageCache(mContext, url,
          ImageSize.THUMBNAIL, false);
      if (image != null) {
        // A loaded image is cropped to fill the view, while placeholders are shown centered at
        // their own size.
        inline.setScaleType(ImageView.ScaleType.CENTER_CROP);
        inline.setImageBitmap(image);
      } else {
        inline.setScaleType(ImageView.ScaleType.CENTER);
        inline.setImageResource(resId);
      }
    } else if (state == ImageState.NONE) {
      // URLからBitmapデータをダウンロードする
      try {
        ImageDownloadManager.enqueueStatus(mContext, mTwitter, url);

        inline.setScaleType(ImageView.ScaleType.CENTER);
        inline.setImageResource(resId);
      } catch (RejectedExecutionException rejc) {
        // As with icons, a refused download task resets the state to NONE so that a later bind
        // tries again.
        ImageCache.putImageState(url, ImageState.NONE);
        inline.setScaleType(ImageView.ScaleType.CENTER);
        inline.setImageResource(resId);
      } catch (Exception e) {
        inline.setScaleType(ImageView.ScaleType.CENTER);
        inline.setImageResource(resId);
      }
    } else if (state == ImageState.LOADING) {
      // ダウンロード中
      inline.setScaleType(ImageView.ScaleType.CENTER);
      inline.setImageResource(resId);
    } else if (state == ImageState.FAIL) {
      // ダウンロード失敗
      inline.setScaleType(ImageView.ScaleType.CENTER);
      inline.setImageResource(resId);
    }
  }

  /**
   * The multi-reply checkbox is shown only when an account is set and this adapter's tab is the
   * host's current tab; it is checked when the tweet has an open tab.
   */
  protected void configureMultiReply(TweetViewHolder holder,
      TimelineElement item) {
    if (this.mTabViewListener.isAccountSet()
        && this.mTabIndex == this.mTabViewListener.getCurrentTab()) {
      holder.checkBox.setVisibility(View.VISIBLE);
      if (this.mTabViewListener.isTabOpen(Long.valueOf(item.getTweetId()))) {
        holder.checkBox.setChecked(true);
      } else {
        holder.checkBox.setChecked(false);
      }
    } else {
      holder.checkBox.setVisibility(View.GONE);
    }
  }

  /**
   * A new LinkHandler2 is built for each link tap, using the account looked up again by id.
   */
  @Override
  public void processLink(AutoLinkType type, String title, String expanded,
      String original, View view) {
    Account account = this.mTabViewListener.getAccount(mAccountId);
    LinkHandler2 handler = new LinkHandler2(this.mContext,
        this.mTabViewListener, account, this.mTabIndex);

    handler.processLink(type, title, expanded, original, view);
  }

  /**
   * Balloon padding sizes in pixels, shared by all instances; -1 means they have not been loaded,
   * and bindRow fills them on the first non-blank inflation.
   */
  static int sOwnerBalloonPaddingLeft = -1;
  static int sOwnerBalloonPaddingTop = -1;
  static int sOwnerBalloonPaddingRight = -1;
  static int sOwnerBalloonPaddingBottom = -1;
  static int sBalloonPaddingLeft = -1;
  static int sBalloonPaddingTop = -1;
  static int sBalloonPaddingRight = -1;
  static int sBalloonPaddingBottom = -1;

  public void setTabTimeline(TabTimeline t) {
    mTabTimeline = t;
  }

  /**
   * Builds a new adapter over the same items list and settings, looking the Account up again
   * through the host.
   */
  public TweetAdapter copy() {
    Account account = this.mTabViewListener.getAccount(mAccountId);
    return new TweetAdapter(mTabTimeline, mContext, mItems,
      mTimelineType, mTabViewListener, account, mTabIndex);
  }
}
