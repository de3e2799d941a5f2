/*
 * Base view for one tab's content. Subclasses build their content in setupContent and release it
 * in recycle, while the owning fragment calls the start and stop hooks. The page finds its
 * account, and so its Twitter client, through the host by tab id, so setTabHost and setTabInfo
 * must be called first. A background is set by storing a bitmap or a color code and then calling
 * an apply method, which uses the bitmap first, then the color, and otherwise hides the background
 * view. dispatchDraw drops all of this state once either bitmap is recycled.
 */
package jp.norrato.jigtwi.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.norrato.jigtwi.android.dl_img.BackgroundImageTask;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.util.DebugLog;

import twitter4j.Twitter;

/**
 * ディスプレイ上に表示されるタブの項目。
 */
public abstract class TabPage extends FrameLayout {
    public Context context = null;
    public TabViewHost tabHost;
    public TabItem tabInfo;

    public TabPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TabPage(Context context) {
        super(context);
        this.context = context;
    }

    public TabPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public final void setTabHost(TabViewHost tabHost) {
        this.tabHost = tabHost;
    }

    public final void setTabInfo(TabItem tabInfo) {
        this.tabInfo = tabInfo;
    }

    /**
     * Returns null when the host has no account for this tab.
     */
    public final Twitter getTwitter() {
        Account account = getAccount();
        if (account != null) {
            return account.getTwitter();
        } else {
            return null;
        }
    }

    /**
     * If setTabHost and setTabInfo have not been called yet, this throws NullPointerException.
     */
    public final Account getAccount() {
        return tabHost.getAccount(tabInfo.id);
    }

    public final String getString(int id) {
        return context.getString(id);
    }

    public final String getString(int id, Object... formatArgs) {
        return context.getString(id, formatArgs);
    }

    public abstract void setupContent();

    public abstract void recycle();

    public void onCreatePage() {
    }

    public void onStartPage() {
    }

    public void onStopPage() {
    }

    /**
     * A null or empty color code means there is no color fallback; dispatchDraw sets it to null.
     */
    protected String colorCode = "";
    protected Bitmap backgroundBitmap;
    protected Bitmap overlayBitmap;

    public final void setBackgroundBitmap(Bitmap backgroundBitmap) {
        this.backgroundBitmap = backgroundBitmap;
    }

    public final void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    public final void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public final String getColorCode() {
        return colorCode;
    }

    /**
     * With picture backgrounds off, or with neither a bitmap nor a color code, the background view
     * is cleared and set to GONE. Any exception, such as a malformed code rejected by
     * Color.parseColor, is logged and the background is left as it was.
     */
    private void updateBackground(View cardTab, Bitmap bitmap) {
        if (cardTab == null) {
            return;
        }
        try {
            // 画像を配置
            ImageView bgView = (ImageView) cardTab.findViewById(R.id.tab_page_bg);
            if (bgView == null) {
                return;
            }
            if (AppPreferences.isPictureBackground()) {
                if (bitmap != null) {
                    // 生成済の画像が存在する場合はそのまま使う
                    bgView.setVisibility(View.VISIBLE);
                    // The view is sized to the bitmap's own pixel width and height rather than
                    // stretched; a color instead fills the whole page.
                    bgView.setLayoutParams(new FrameLayout.LayoutParams(
                            bitmap.getWidth(), bitmap.getHeight()));
                    bgView.setImageBitmap(bitmap);
                } else if (colorCode != null && colorCode.length() > 0) {
                    bgView.setVisibility(View.VISIBLE);
                    bgView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    bgView.setImageResource(0);
                    bgView.setBackgroundColor(Color.parseColor(colorCode));
                } else {
                    bgView.setImageResource(0);
                    bgView.setVisibility(View.GONE);
                }
            } else {
                bgView.setImageResource(0);
                bgView.setVisibility(View.GONE);
            }
            // postInvalidate requests a redraw and also works when called off the UI thread.
            this.postInvalidate();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public final TabViewHost getTabHost() {
        return tabHost;
    }

    public void loadImage() {
        BackgroundImageTask task = new BackgroundImageTask(this, getAccount());
        task.execute();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing a recycled bitmap fails, so once either bitmap is recycled the image is removed
        // from the view and all background state is cleared before the children draw.
        if (backgroundBitmap != null && backgroundBitmap.isRecycled() ||
                overlayBitmap != null && overlayBitmap.isRecycled()) {
            ImageView bgView = (ImageView) findViewById(R.id.tab_page_bg);
            if (bgView != null) {
                bgView.setImageDrawable(null);
            }
            backgroundBitmap = null;
            overlayBitmap = null;
            colorCode = null;
        }
        super.dispatchDraw(canvas);
    }

    public final void applyBackgroundBitmap() {
        updateBackground(this, backgroundBitmap);
    }

    public final void applyOverlayBitmap() {
        updateBackground(this, overlayBitmap);
    }

    public void onElementChanged(boolean itemAdded, TimelineElement element) {
    }

}
