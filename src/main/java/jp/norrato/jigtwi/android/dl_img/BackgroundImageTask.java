/*
 * Loads the background picture for a timeline or profile tab on a background thread and applies it
 * to that tab afterwards. Each task either reuses or creates an entry in a static five-slot cache
 * shared by every task, downloads the image when the entry is new or its settings changed, and
 * scales it into a portrait background plus a landscape thumbnail. onPostExecute then pushes both
 * bitmaps and the colour to the page, showing one or the other by the current orientation.
 * clearCache recycles every cached bitmap and empties the cache.
 */
package jp.norrato.jigtwi.android.dl_img;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.TabPage;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.profile.TabProfile;
import jp.norrato.jigtwi.android.timeline.TabTimeline;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.User;

/**
 * @brief タイムライン画面の背景用に画像をダウンロードするタスククラス
 *
 */
public final class BackgroundImageTask extends AsyncTask<Void, Void, Boolean> {

  /**
   * Cast to Activity inside fetchImages, so the page's context must be an Activity.
   */
  private Context context = null;

  /**
   * Static and lazily created, so every task reads and reorders the same list; all changes after
   * creation happen inside synchronized (cache).
   */
  private static List<ImageEntry> cache = null;

  /**
   * Set by the timeline constructor, or found or built in loadBackground for a user; null after a
   * failure, which makes onPostExecute skip applying.
   */
  private ImageEntry background = null;

  private TabPage page = null;

  /**
   * Null for timeline tasks; its presence selects the user branch of loadBackground.
   */
  private User user = null;

  /*
   * (非 Javadoc)
   * @see android.os.AsyncTask#doInBackground(Params[])
   */
  @Override
  protected final Boolean doInBackground(Void... params) {
    return this.loadBackground();
  }

  /*
   * (非 Javadoc)
   * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
   */
  @Override
  protected final void onPostExecute(Boolean exist) {
    boolean showTab = false;
    try {
      // Checked again on the UI thread because the setting may change while the download runs.
      if (!AppPreferences.isPictureBackground()) return;
      if (this.page == null) return;
      if (this.background == null) return;
      if (this.user != null) {
        // Only a profile page opened for a user makes the other pages reload their images.
        if (this.page instanceof TabProfile) {
          showTab = true;
        }
      }

      // exist is the isReady() result from loadBackground, so a failed download clears the page's
      // bitmaps but still applies the colour.
      this.applyToPage(exist, this.page);
      if (showTab) {
        this.page.getTabHost().startReloadAnimationOfPages(false);
      }
    } catch (final Exception e) {
      // 例外は無視
    }
  }

  /**
   * 指定されたユーザの背景を取得する
   * @param page
   * @param user
   */
  public BackgroundImageTask(final TabPage page, final User user) {
    this.context = page.getContext();
    this.page = page;
    this.user = user;
  }

  /**
   * 指定されたタイムラインの背景を取得する
   * @param page
   */
  public BackgroundImageTask(final TabTimeline page) {
    this.context = page.getContext();
    this.page = page;
    // The page's own entry is the lookup key and the fallback entry if the cache has no match.
    this.background = page.getBackgroundEntry();
  }

  /**
   * Returns whether the chosen entry holds a ready bitmap; any exception nulls background so
   * onPostExecute does nothing.
   */
  private Boolean loadBackground(){
    ImageEntry image = null;
    boolean result = false;

    try {
      // The class lock only guards creating the list; later access locks the list itself.
      synchronized (BackgroundImageTask.class) {
        if (cache == null) {
          cache = new ArrayList<ImageEntry>();
        }
      }

      if (!AppPreferences.isPictureBackground()) {
        return false;
      }

      // 背景画像をキャッシュから取得
      synchronized (cache) {
        // fetchImages is called while this lock is held, so only one task downloads or touches the
        // cache at a time.
        if(this.user == null){
          // すでにあるエントリなら選択
          for (int i = 0, size = cache.size(); i < size; i++) {
            if (cache.get(i).getTimestamp() == this.background.getTimestamp() ||
                cache.get(i).getUrl().equalsIgnoreCase(this.background.getUrl())) {
              image = cache.get(i);
              if (!image.isPersistent()) {
                cache.remove(image);
                // A reused non-persistent entry moves to index 1, behind the persistent entry kept
                // at index 0, so recently used entries sit near the front.
                cache.add((cache.size() == 0 ? 0 : 1), image);
              }
              break;
            }
          }

          if (image == null) {
            // キャッシュにないなら新規登録
            cache.add((background.isPersistent() || cache.size() == 0 ? 0 : 1), background);
            this.fetchImages();
          } else {
            // Reuses the cached bitmap only if it is ready and URL, tile flag and colour all
            // match; otherwise the new settings are copied onto the cached entry and it is
            // downloaded again.
            if (!(image.getAltText().equals(background.getAltText()) &&
                  image.isReady() &&
                  image.hasError() == background.hasError() &&
                  image.getAnchor().equals(background.getAnchor()))) {
              image.setAltText(background.getAltText());
              image.setError(background.hasError());
              image.setAnchor(background.getAnchor());
              this.background = image;
              this.fetchImages();
            } else {
              this.background = image;
            }
          }
        } else {
          // すでにあるエントリなら選択
          for (int i = 0, size = cache.size(); i < size; i++) {
            // Matches by user id against getTimestamp or by screen name against getUrl, ignoring
            // case.
            if (cache.get(i).getTimestamp() == this.user.getId() ||
                cache.get(i).getUrl().equalsIgnoreCase(this.user.getScreenName())) {
              this.background = cache.get(i);
              if (!this.background.isPersistent()) {
                // 固定エントリ以外は先頭側へ移動
                cache.remove(this.background);
                cache.add((cache.size() == 0 ? 0 : 1), this.background);
              }
              break;
            }
          }

          // An id of 0 with no cached match gives no key to build an entry from, so nothing is
          // loaded.
          if (this.background == null && this.user.getId() == 0) {
            return false;
          }

          if (this.background == null) {
            // The entry is persistent when the user is the page's own account, which keeps it at
            // index 0 of the cache.
            this.background = new ImageEntry(this.user.getId(),
                                   this.user.getScreenName(),
                                   (this.user.getId() == this.page.getAccount().getId()),
                                   this.user.isProfileBackgroundTiled(),
                                   this.user.getProfileBackgroundImageURL(),
                                   this.user.getProfileBackgroundColor());

            cache.add((this.background.isPersistent() || cache.size() == 0 ? 0 : 1), this.background);
            this.fetchImages();
          } else {
            String bgImg = "";
            if (this.user.getProfileBackgroundImageURL() != null) {
              bgImg = this.user.getProfileBackgroundImageURL();
            }
            String bgCol = "";
            if (this.user.getProfileBackgroundColor() != null && this.user.getProfileBackgroundColor().length() != 0) {
              // The "#" prefix puts the colour in the form Color.parseColor accepts in
              // createBackgroundBitmap.
              bgCol = "#" + this.user.getProfileBackgroundColor();
            }
            // Empty strings stand in for missing URL or colour, so a user whose picture was
            // removed still fails the match and is refetched.
            if (!(this.background.getAltText().equals(bgImg) &&
                  this.background.isReady() &&
                  this.background.hasError() == this.user.isProfileBackgroundTiled() &&
                  this.background.getAnchor().equals(bgCol)
                  )) {
              this.background.setAltText(bgImg);
              this.background.setError(this.user.isProfileBackgroundTiled());
              this.background.setAnchor(bgCol);
              this.fetchImages();
            }
          }
        }

        // Keeps at most five entries; removal is from index 5 onward, so the front entries
        // (persistent and recent) survive.
        while (cache.size() > 5) {
          ImageEntry tmp = cache.get(5);
          cache.remove(tmp);
        }
        result = this.background.isReady();
      }
    } catch (final Exception e) {
      DebugLog.logException(e);
      this.background = null;
    }
    return result;
  }

  /**
   * Downloads the entry's URL and stores a screen-sized bitmap and thumbnail on the entry; returns
   * whether that succeeded.
   */
  private synchronized Boolean fetchImages() {
    boolean result = false;
    Bitmap bitmap = null;
    Bitmap copy = null;
    InputStream tkIn = null;

    // Skips an empty URL and entries that already failed three times.
    if (this.background.getAltText().length() == 0 || this.background.getRefCount() >= 3) return false;

    // Each call makes one attempt: both the success path and the trailing break leave the loop,
    // and the failure count spans calls.
    while (this.background.getRefCount() < 3) {
      try {
        DisplayMetrics metrics;
        // Waits for the page to be laid out, polling every 500 ms, because the visible frame is
        // read from it below.
        while (this.page.getHeight() == 0) {
          Thread.sleep(500);
        }

        metrics = new DisplayMetrics();
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = false;
        // This first opens a separate connection to read only the image bounds, so the image URL
        // is fetched twice.
        opt.inSampleSize = this.computeSampleSize(metrics.densityDpi, screenWidth, screenHeight);
        opt.inPurgeable = true; // メモリ不足時に自動でリソース解放
        opt.inDensity = metrics.densityDpi;

        final URL url = new URL(this.background.getAltText());
        final URLConnection tkCon = url.openConnection();
        tkCon.setReadTimeout(5000);
        tkCon.setConnectTimeout(5000);
        tkCon.setDefaultUseCaches(true);

        tkIn = tkCon.getInputStream();
        bitmap = BitmapFactory.decodeStream(tkIn, null, opt);

        // A stream that cannot be decoded counts as a failed attempt via the catch block.
        if (bitmap == null) {
          throw new Exception();
        }

        // Keeps a full-size copy of the decoded image for the thumbnail, since the original is
        // recycled after scaling.
        copy = copyBitmap(bitmap, copy);
        Rect rect = new Rect();
        this.page.getWindowVisibleDisplayFrame(rect);

        int timelineTitleHeight = rect.top;
        // 53 dp converted to pixels and rounded; at density 1.5 this is (int)(79.5 + 0.5) = 80.
        int headerHeight = (int)(53 * metrics.density + 0.5f);
        int screenBottom,
            screenRight,
            deviceWidth;
        // Both branches yield the same sizes whatever the orientation: on a 480x800 screen with
        // top 25 and header 80, screenHeight becomes 480, screenBottom 695, screenRight 375 and
        // deviceWidth 800.
        if (((Activity)this.context).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          screenBottom = screenHeight - timelineTitleHeight - headerHeight;
          screenRight = screenWidth - timelineTitleHeight - headerHeight;
          deviceWidth = screenHeight;

          int tmp = screenWidth;
          screenWidth = screenHeight;
          screenHeight = tmp;
        } else {
          screenBottom = screenWidth - timelineTitleHeight - headerHeight;
          screenRight = screenHeight - timelineTitleHeight - headerHeight;
          deviceWidth = screenWidth;
        }

        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        // Fits the image to the short side, then to screenBottom, keeping the aspect ratio:
        // 960x1200 becomes 480x600, which fits under 695.
        if (bitmapWidth > screenHeight) {
          bitmapHeight = (int)(bitmapHeight / ((double)bitmapWidth / (double)screenHeight));
          bitmapWidth = screenHeight;
        }
        if (bitmapHeight > screenBottom) {
          bitmapWidth = (int)(bitmapWidth / ((double)bitmapHeight / (double)screenBottom));
          bitmapHeight = screenBottom;
        }

        // A zero dimension from rounding is raised to 1 because createScaledBitmap rejects zero
        // sizes.
        final Bitmap scaled =
          Bitmap.createScaledBitmap(bitmap, (bitmapWidth == 0 ? 1 : bitmapWidth), (bitmapHeight == 0 ? 1 : bitmapHeight), true);
        if (scaled != bitmap) {
          bitmap.recycle();
        }

        // Returns the existing copy unchanged; it only copies the scaled image when the earlier
        // copy could not be made.
        copy = copyBitmap(scaled, copy);
        // An exact fit is copied directly; anything smaller, such as 480x600, is placed on a
        // 480x695 canvas.
        if (scaled.getHeight() == screenBottom && scaled.getWidth() == screenHeight) {
          this.background.setBitmap(scaled.copy(Bitmap.Config.RGB_565, true));
        } else {
          this.background.setBitmap(this.createBackgroundBitmap(scaled, screenHeight, screenBottom));
        }
        scaled.recycle();

        // The thumbnail is skipped when no copy could be made, leaving the entry without one.
        if (copy != null) {
          bitmapHeight = copy.getHeight();
          bitmapWidth = copy.getWidth();
          // Fits the copy to screenRight, then deviceWidth: 960x1200 becomes 300x375 and is then
          // placed on an 800x375 canvas.
          if (bitmapHeight > screenRight) {
            bitmapWidth = (int)(bitmapWidth / ((double)bitmapHeight / screenRight));
            bitmapHeight = screenRight;
          }
          if (bitmapWidth > deviceWidth) {
            bitmapHeight = (int)(bitmapHeight / ((double)bitmapWidth / deviceWidth));
            bitmapWidth = deviceWidth;
          }

          final Bitmap thumbnail =
            Bitmap.createScaledBitmap(copy, (bitmapWidth == 0 ? 1 : bitmapWidth), (bitmapHeight == 0 ? 1 : bitmapHeight), true);
          if (thumbnail != copy) {
            copy.recycle();
          }

          if (thumbnail.getHeight() == screenRight && thumbnail.getWidth() == deviceWidth) {
            this.background.setThumbnail(thumbnail.copy(Bitmap.Config.RGB_565, true));
          } else {
            this.background.setThumbnail(this.createBackgroundBitmap(thumbnail, deviceWidth, screenRight));
          }
          thumbnail.recycle();
        }
        // Success clears the failure count so later refetches are allowed again.
        this.background.resetRefCount();
        result = true;
        break;
      } catch (final Throwable th)  {
        DebugLog.logException(th);
        // Clears any half-set bitmaps so isReady reflects the failure.
        this.background.setBitmap((Bitmap) null);
        this.background.setThumbnail((Bitmap) null);

        if (bitmap != null) {
          bitmap.recycle();
        }
        if (copy != null) {
          copy.recycle();
        }
        this.background.incrementRefCount();
      } finally {
        if (tkIn != null) {
          // Turns off HTTP keep-alive on platform versions older than Froyo.
          if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
          }

          try {
            tkIn.close();
          } catch (final IOException e) {
            // 例外処理なし
          }
        }
      }
      break;
    }

    DebugLog.verbose("getImage():" + result);
    return result;
  }

  /**
   * Tries ARGB_8888, then ARGB_4444, then RGB_565, returning the first copy that succeeds or null
   * if all fail; a non-null dst is returned as is.
   */
  private static Bitmap copyBitmap(Bitmap src, Bitmap dst) {
    Bitmap result = dst;

    if (result == null) {
      try {
        result = src.copy(Bitmap.Config.ARGB_8888, true);
      } catch (Throwable th) { }
    }
    if (result == null) {
      try {
        result = src.copy(Bitmap.Config.ARGB_4444, true);
      } catch (Throwable th) { }
    }
    if (result == null) {
      try {
        result = src.copy(Bitmap.Config.RGB_565, true);
      } catch (Throwable th) { }
    }
    return result;
  }

  /**
   * Returns a power-independent sample size that brings the image's pixel count near the screen's;
   * any failure falls back to 1.
   */
  private int computeSampleSize(final int densityDpi, final int targetWidth, final int targetHeight) {
    InputStream tkIn = null;
    int inSampleSize = 1;

    try {
      final BitmapFactory.Options opt = new BitmapFactory.Options();
      // Decodes only the header, so outWidth and outHeight are filled without allocating pixels.
      opt.inJustDecodeBounds = true;
      opt.inPurgeable = true; // メモリ不足時に自動でリソース解放
      opt.inPreferredConfig = Bitmap.Config.RGB_565;
      opt.inDensity = densityDpi;

      final URL url = new URL(this.background.getAltText());
      final URLConnection tkCon = url.openConnection();
      tkCon.setReadTimeout(5000);
      tkCon.setConnectTimeout(5000);
      tkCon.setDefaultUseCaches(true);

      tkIn = tkCon.getInputStream();
      BitmapFactory.decodeStream(tkIn, null, opt);

      int targetPixels = targetWidth * targetHeight;
      if ((opt.outWidth * opt.outHeight) > targetPixels) {
        // For a 2000x1500 image and a 480x800 target, sqrt(3000000 / 384000) = 2.795, plus 1
        // truncates to 3.
        inSampleSize = (int)(Math.sqrt((double)(opt.outWidth * opt.outHeight) / (double)targetPixels) + 1.0);
      }
    } catch (Throwable th) {
      // すべてのThrowableを無視して既定値を返す
    } finally {
      if (tkIn != null) {
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
          System.setProperty("http.keepAlive", "false");
        }

        try {
          tkIn.close();
        } catch (final IOException ioe) {
        }
      }
    }

    return inSampleSize;
  }

  /**
   * Builds an RGB_565 bitmap of the requested size filled with the entry's colour, with the image
   * tiled or drawn at the top-left; returns null on any error.
   */
  private Bitmap createBackgroundBitmap(final Bitmap bitmap, final int backgroundWidth, final int backgroundHeight) {
    Bitmap result = null;

    try {
      result = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.RGB_565);
      // Color.parseColor throws on an empty or unknown string, which the catch turns into a null
      // result.
      result.eraseColor(Color.parseColor(this.background.getAnchor()));
      final Canvas canvas = new Canvas(result);

      if (this.background.hasError()) { // タイルにするかどうか
        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Paint paint = new Paint();
        paint.setShader(shader);
        canvas.drawPaint(paint);
      } else {
        canvas.drawBitmap(bitmap, 0, 0, null);
      }
    } catch (final Throwable th) {
      result = null;
    }

    return result;
  }

  /**
   * Portrait shows the background bitmap and landscape the thumbnail overlay; both are set either
   * way so a later rotation has them ready.
   */
  private void applyToPage(final boolean available, final TabPage page) {
    if (available && this.background.isReady()) {
      page.setBackgroundBitmap(this.background.getBitmap());
      page.setOverlayBitmap(this.background.getThumbnail());
    } else {
      page.setBackgroundBitmap((Bitmap) null);
      page.setOverlayBitmap((Bitmap) null);
    }
    page.setColorCode(this.background.getAnchor());

    if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      page.applyBackgroundBitmap();
    } else {
      page.applyOverlayBitmap();
    }
  }

  /**
   * 指定されたツイートリスト内から指定ユーザを探し、その背景のエントリを返します
   * @param account
   * @param user
   * @param source
   */
  public static ImageEntry findUserBackground(Account account, User user, List<TimelineElement> source) {
    // Returns an entry built from the first element whose retweeted user (for retweets) or sender
    // matches the screen name ignoring case, or null when any argument is null or nothing matches.
    ImageEntry result = null;

    if(account == null || user == null || source == null) return result;

    User target = null;

    for (TimelineElement element : source) {
      if (element != null) {
        // For a retweet only the retweeted user is compared, never the sender.
        if (element.isRT()) {
          if (element.getRtUser() != null &&
              element.getRtUser().getScreenName() != null &&
              element.getRtUser().getScreenName().equalsIgnoreCase(user.getScreenName())) {
            target = element.getRtUser();
          }
        } else {
          if (element.getSender() != null &&
              element.getSender().getScreenName() != null &&
              element.getSender().getScreenName().equalsIgnoreCase(user.getScreenName())) {
            target = element.getSender();
          }
        }

        // The persistent flag is set when the found user is the given account.
        if (target != null) {
          result = new ImageEntry(target.getId(),
                                    target.getScreenName(),
                                    (target.getId() == account.getId()),
                                    target.isProfileBackgroundTiled(),
                                    target.getProfileBackgroundImageURL(),
                                    target.getProfileBackgroundColor());
          break;
        }
      }
    }
    return result;
  }

  public static void clearCache() {
    if (cache == null) return;

    // Iterates from the end so each removal leaves the indices still to visit unchanged.
    for (int i = cache.size() - 1; i >= 0; i--) {
      ImageEntry img = cache.get(i);
      if (img.getBitmap() != null) {
        img.getBitmap().recycle();
      }
      if (img.getThumbnail() != null) {
        img.getThumbnail().recycle();
      }
      cache.remove(img);
    }
  }
}
