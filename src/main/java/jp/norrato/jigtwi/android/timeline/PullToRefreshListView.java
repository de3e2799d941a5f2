/*
 * A ListView with a pull-to-refresh header and a load-more footer around the adapter's rows.
 * Adapter position 0 is therefore the header and the last position is the footer. Touch and scroll
 * callbacks move pullState through the DO_PULL_ constants. onScroll turns a drag on the header
 * into the pull or ready state. onTouchEvent, on release, starts a refresh or load that calls the
 * TimelineObserver or TimelineCallback, or else scrolls or resets the header back. resetHeader and
 * resetFooter return pullState to DO_PULL_NONE and restore each view's look, and resetBothStates
 * or refreshViews run both after loading. Scroll events go on to any listener set through
 * setOnScrollListener.
 */
package jp.norrato.jigtwi.android.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.util.DebugLog;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    /** リスト引っ張り状態：通常 */
    private static final int DO_PULL_NONE = 1;
    /** リスト引っ張り状態：ヘッダを引っ張り中 */
    private static final int DO_PULL_LIST = 2;
    /** リスト引っ張り状態：離すとヘッダの更新を行う */
    private static final int DO_PULL_NEXT_LIST_READY = 3;
    /** リスト引っ張り状態：ヘッダ更新中 */
    static final int DO_PULL_REFRESH = 4;
    /** リスト引っ張り状態：フッタ側 */
    private static final int DO_PULL_FOOTER_LIST = 5;
    /** リスト引っ張り状態：離すとフッタの読み込みを行う */
    private static final int DO_PULL_BUTTON_READY = 6;
    /** リスト引っ張り状態：フッタ読み込み中 */
    static final int DO_PULL_BUTTON = 7;

    // 引っ張ったとき反転するアニメーション
    private RotateAnimation flipUpAnimation;
    /**
     * Turns the arrow back when a pull drops out of the ready state, while flipUpAnimation turns
     * it to show that releasing will refresh.
     */
    private RotateAnimation flipDownAnimation;

    /** リストのヘッダビュー */
    private View headerView;
    /** headerView用Layout */
    private LinearLayout headerLayout;
    /**
     * The header background, switched between ptr_bg and a ColoringCache theme resource by the
     * reset and refreshing methods.
     */
    private LinearLayout headerBgLayout;
    /** headerオリジナルのpaddingTop */
    private int headerPaddingTop;

    /** リストのフッタビュー */
    private View footerView;
    /**
     * The footer content that disableFooter and hideFooter hide while footerView itself stays in
     * the list.
     */
    private LinearLayout footerLayout;
    /**
     * The only part of the footer that starts anything on click; footerView's own listener
     * swallows taps.
     */
    private View footerButton;

    /** コンテキスト */
    private Context context;

    // Hold references to the child views
    private TextView headerText;
    /**
     * Looked up once in initView so that state changes need no findViewById.
     */
    private ImageView headerImage;
    private ProgressBar headerProgress;
    private TextView footerText;
    private ImageView footerImage;
    private ProgressBar footerProgress;

    // リスナ
    private OnScrollListener scrollListener;
    /**
     * refreshListener is called when a header pull is released in the ready state, and
     * loadMoreListener when a footer load starts.
     */
    private TimelineObserver refreshListener;
    private TimelineCallback loadMoreListener;

    // フッタ本来のpaddingBottom
    private int footerPaddingBottom;

    // フッタの高さ
    private int footerViewHeight;

    /** スクロール状態 */
    private int scrollState;
    /** リスト引っ張り状態 */
    int pullState;
    /** 自動的にスクロール等実行中かどうか */
    boolean busy;
    /** 保存したリスト位置 */
    private int savedPosition = -1;

    /** 引っ張られた距離が、リストヘッダのサイズに達してなくとも離すとリロードされるようになる値 */
    private int releasableMargin;
    /** リスト引っ張り中に、この値以下まで引っ張り後離すと、戻るようになる値 */
    private int releaseCancelMargin;

    /**
     * Measured once in initView from the inflated layouts and compared against the header and
     * footer positions in onTouchEvent and onScroll.
     */
    private int headerHeight;
    private int footerHeight;

    /**
     * 通常コンストラクタ
     * 
     * @param context
     *            Context
     */
    public PullToRefreshListView(Context context) {
        // Every constructor ends in initView, so the header and footer exist before any adapter is
        // set.
        super(context);
        initView(context);
    }

    /**
     * 通常コンストラクタ
     * 
     * @param context
     *            Context
     */
    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 通常コンストラクタ
     * 
     * @param context
     *            Context
     */
    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * リスト引っ張り関係 View初期化
     * @param viewContext Context
     */
    private void initView(Context viewContext) {
        context = viewContext;

        // Both rotations pivot on the arrow's centre and keep their end angle, so the arrow stays
        // turned until the next animation or clearAnimation.
        flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(150);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(150);
        flipDownAnimation.setFillAfter(true);

        final LayoutInflater inflater = (LayoutInflater) viewContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Load headerView
        headerView = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
        headerLayout = (LinearLayout) headerView.findViewById(R.id.pull_to_refresh_layout);
        headerBgLayout = (LinearLayout) headerView.findViewById(R.id.pull_to_refresh_layout_bg);
        headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
        headerImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);

        headerView.setOnClickListener(new HeaderRefreshClickListener(this, (byte) 0));
        // Kept so that resetHeaderPadding can restore this top padding after a pull or
        // showHeaderRefreshing.
        headerPaddingTop = headerView.getPaddingTop();
        pullState = DO_PULL_NONE;
        // Added before any adapter, as older ListView versions require, which makes the header
        // position 0; onAttachedToWindow and setAdapter then select position 1 to hide it.
        addHeaderView(headerView);

        // Load footerView
        footerView = inflater.inflate(R.layout.pull_to_next_load_footer, this, false);

        // 文字の大きさ設定
        AppPreferences.applyTextSize(viewContext, footerView);

        // マージンは、絶対にクリックさせないようにする
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        footerText = (TextView) footerView.findViewById(R.id.pull_to_next_load_text);
        footerImage = (ImageView) footerView.findViewById(R.id.pull_to_next_load_image);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.pull_to_next_load_progress);
        footerLayout = (LinearLayout) footerView.findViewById(R.id.pull_to_next_load_layout);
        footerButton = footerView.findViewById(R.id.pull_to_next_load_button);
        // A tap on the footer button is handled by FooterLoadClickListener rather than by the
        // list.
        footerButton.setOnClickListener(new FooterLoadClickListener(this, (byte) 0));

        // The floor that onMeasure uses when it stretches the last row, and the value it restores
        // on the footer otherwise.
        footerPaddingBottom = footerView.getPaddingBottom();
        // The footer height expected from resources, used by onMeasure; footerHeight below is the
        // measured height that the release checks use.
        footerViewHeight =getResources().getDimensionPixelSize(
                R.dimen.pull_to_refresh_next_load_view_height);
        pullState = DO_PULL_NONE;
        addFooterView(footerView);

        // Calls super because this class's setOnScrollListener only stores an outside listener,
        // which onScroll and onScrollStateChanged forward to.
        super.setOnScrollListener(this);

        // ヘッダとフッタの高さを測る
        measureView(headerView);
        // measureView gives real sizes before any layout pass, while getHeight would still be 0
        // during construction.
        headerHeight = headerView.getMeasuredHeight();
        measureView(footerView);
        footerHeight = footerView.getMeasuredHeight();
        
        final Resources res = context.getResources();
        // releasableMargin lets a pull count as ready a little before the header is fully shown;
        // releaseCancelMargin sets how far it may fall back before a release cancels.
        releasableMargin = res.getDimensionPixelSize(R.dimen.pull_to_refresh_releasable_margin);
        releaseCancelMargin = res
                .getDimensionPixelSize(R.dimen.pull_to_refresh_release_cancel_margin);

        // Overscrollの影を消す
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Called through reflection so there is no direct compiled reference to the method;
            // any failure is only logged and the list works without it.
            try {
                ListView.class.getMethod("setOverscrollFooter", Drawable.class).invoke(this,
                        (Drawable) null);
            } catch (IllegalArgumentException e) {
                DebugLog.logException(e);
            } catch (IllegalAccessException e) {
                DebugLog.logException(e);
            } catch (InvocationTargetException e) {
                DebugLog.logException(e);
            } catch (SecurityException e) {
                DebugLog.logException(e);
            } catch (NoSuchMethodException e) {
                DebugLog.logException(e);
            }
        }
        setScrollingCacheEnabled(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 0番目はヘッダなので、1番目を選択してヘッダを隠す
        setSelection(1);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        
        // The resets run after super, so the getAdapter() calls inside them see the new adapter
        // and its count decides whether the footer is shown.
        resetHeader();
        resetFooter();
        setSelection(1);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Stores the outside listener instead of replacing this view as the real one, so pull
        // handling keeps working and events are passed on after it.
        scrollListener = l;
    }

    /**
     * リスト引っ張り実現のコールバックを登録。
     * 
     * @param obs
     *            TimelineObserver
     */
    public final void setRefreshListener(TimelineObserver obs) {
        refreshListener = obs;

    }

    /**
     * 下方向へ情報取得コールバックを設定。
     * 
     * @param l
     *            TimelineCallback
     */
    public final void setLoadMoreListener(TimelineCallback l) {
        loadMoreListener = l;
    }

    /**
     * A touch on a row goes to the row, not to onTouchEvent, so the pending reload that lets a
     * row's long press start multi-reply is also set here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            TabViewActivity.setPendingReload(true);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch clears busy, which makes a running scroll-back handler stop at its next
        // message.
        busy = false;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            DebugLog.verbose("ACTION_DOWN----------------");
            TabViewActivity.setPendingReload(true);

            break;
        case MotionEvent.ACTION_UP:
            if (!isVerticalScrollBarEnabled()) {
                setVerticalScrollBarEnabled(true);
            }

            // Header handling happens only when the header row is on screen and no refresh is
            // already running.
            if (getFirstVisiblePosition() == 0 && pullState != DO_PULL_REFRESH) {
                // A release in the ready state starts a refresh unless the header has slid back
                // above the cancel line. Example: with headerHeight 100 and releaseCancelMargin
                // 30, bottom 60 with a negative top cancels and resets, while bottom 80 refreshes.
                if (pullState == DO_PULL_NEXT_LIST_READY
                        && !(headerView.getBottom() < headerHeight - releaseCancelMargin
                                && headerView.getTop() < 0)) {
                    pullState = DO_PULL_REFRESH;
                    showHeaderRefreshing(R.string.pull_to_refresh_refreshing_label);

                    onRefreshRequested();
                } else if (pullState == DO_PULL_LIST) {
                    if (headerView.getBottom() > 0) {
                        // reverse（戻る）する距離と時間をここで調整
                        smoothScrollBy(headerView.getBottom(), 800);
                    }
                } else if (headerView.getBottom() < headerHeight || headerView.getTop() <= 0) {
                    // 引っ張り動作なし。ヘッダが戻ってしまった場合とする。
                    resetHeader();
                }
            }
            // The same release check for the footer, which is the last adapter position; a load
            // already running is left alone.
            if (getLastVisiblePosition() == getCount() - 1 && pullState != DO_PULL_BUTTON) {
                // In the ready state a release shows the loading footer and calls the load-more
                // listener, unless the footer's top is above footerHeight and its bottom is
                // negative.
                if (pullState == DO_PULL_BUTTON_READY
                        && !(footerView.getTop() < footerHeight && footerView.getBottom() < 0)) {
                    pullState = DO_PULL_BUTTON;

                    showFooterRefreshing();

                    onLoadMoreRequested();
                } else if (footerView.getTop() < footerHeight || footerView.getBottom() <= 0) {
                    // 引っ張った状態になったがその後ステータス変化なく、ビューが戻った場合
                    // getCount() - 2 はフッタの一つ手前の項目
                    resetFooter();
                    setSelection(getCount() - 2);
                }
            }
            break;
        default:
            break;
        }
        // super still receives every event, so normal ListView scrolling and item clicks keep
        // working.
        return super.onTouchEvent(event);
    }

    private void resetHeaderPadding() {
        headerView.setPadding(headerView.getPaddingLeft(), headerPaddingTop,
                headerView.getPaddingRight(), headerView.getPaddingBottom());
    }

    /** ヘッダの部分をリセットする */
    final void resetHeader() {
        // Acts only on header states; footer states and DO_PULL_NONE leave both the header and
        // pullState unchanged.
        if (pullState == DO_PULL_LIST || pullState == DO_PULL_NEXT_LIST_READY
                || pullState == DO_PULL_REFRESH) {
            pullState = DO_PULL_NONE;

            // If any header view is missing, the method returns after clearing the state.
            if (headerView == null || headerText == null || headerImage == null
                    || headerProgress == null || headerBgLayout == null) {
                return;
            }

            resetHeaderPadding();

            // getAdapter() counts the header and footer too, so a count above 2 means at least one
            // real row; that shows the tap label, and an empty list shows the reload label with
            // theme colors.
            if (getAdapter().getCount() > 2) {
                // リストにアイテムがあるときにすること
                headerText.setTextColor(getResources().getColor(R.color.button_black_text_color));
                headerText.setText(R.string.pull_to_refresh_tap_label);
                headerImage.setImageResource(R.drawable.load_arrow_ic);
                headerImage.clearAnimation();
                headerImage.setVisibility(View.VISIBLE);
                headerProgress.setVisibility(View.GONE);
                headerBgLayout.setBackgroundResource(R.drawable.ptr_bg);
            } else {
                // リストにアイテムがないとき

                final int mid = ColoringCache.getAttrResourceId(context, 8);
                headerText.setTextColor(getResources().getColor(mid));
                headerText.setText(R.string.pull_to_refresh_reload_label);
                final int resid = ColoringCache.getAttrResourceId(context, 48);
                headerImage.setImageResource(resid);
                headerImage.setVisibility(View.VISIBLE);
                headerProgress.setVisibility(View.GONE);
                final int bgid = ColoringCache.getAttrResourceId(context, 11);
                headerBgLayout.setBackgroundResource(bgid);
            }

        }
    }

    /** フッタの部分をリセットする */
    private void resetFooter() {
        // Restyles the footer only from a footer state, but its visibility is set in every state:
        // it is shown only when the adapter holds at least one row besides the header and footer.
        if (pullState == DO_PULL_FOOTER_LIST || pullState == DO_PULL_BUTTON_READY
                || pullState == DO_PULL_BUTTON) {
            pullState = DO_PULL_NONE;

            final int mid = ColoringCache.getAttrResourceId(context, 8);
            footerText.setTextColor(getResources().getColor(mid));
            footerText.setText(R.string.pull_to_next_load_tap_label);
            final int resid = ColoringCache.getAttrResourceId(context, 47);
            footerImage.setImageResource(resid);
            footerImage.clearAnimation();
            footerImage.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.GONE);
            final int bgid = ColoringCache.getAttrResourceId(context, 11);
            footerButton.setBackgroundResource(bgid);
        }
        // Reset the footer
        if (getAdapter().getCount() > 2) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Padding is adjusted only in DO_PULL_NONE and left alone during any pull or load.
        if (pullState != DO_PULL_NONE) {
            return;
        }
        int count = getAdapter().getCount();
        int visibleCount = getChildCount();// 表示されている項目の数

        // When some items are off screen, or nothing but the header and footer is present, the
        // footer keeps its normal bottom padding.
        if (count != visibleCount || visibleCount <= 2) {
            footerView.setPadding(footerView.getPaddingLeft(), footerView.getPaddingTop(),
                    footerView.getPaddingRight(), footerPaddingBottom);
        } else {
            // Get the last child we will use it for further calculation.

            View lastView = getChildAt(visibleCount - 1);
            View firstView = getChildAt(0);
            // Every item is laid out, so the last child is the footer; its padding grows so the
            // header can still scroll out of view. Example: height 800, last top 500,
            // footerViewHeight 60, header bottom 80 gives 800 - 560 + 80 = 320.
            if (lastView.getTop() + footerViewHeight <= getBottom()) {
                // Make the last view represent the footer view. So
                // we just add a padding on that last view.
                int newPadding = getHeight() - (lastView.getTop() + footerViewHeight)
                        + firstView.getBottom();
                // Never smaller than the footer's own bottom padding.
                if (newPadding < footerPaddingBottom) {
                    newPadding = footerPaddingBottom;
                }
                lastView.setPadding(lastView.getPaddingLeft(), lastView.getPaddingTop(),
                        lastView.getPaddingRight(), newPadding);

                // ヘッダが画面に出ているときは、ヘッダを隠す
                if (headerView.getBottom() > 0) {
                    setSelection(1);
                }

            }

        }
    }

    /**
     * ビューのサイズを測定する
     * 
     * @param view
     *            測定するビュー
     */
    private static void measureView(View view) {
        // A view that is not yet attached may have no layout params, so MATCH_PARENT width and
        // WRAP_CONTENT height are assumed.
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        // A fixed positive height is measured exactly and anything else is unconstrained, which
        // gives the view's natural height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        View viewi, viewi2;
        int top, height;

        if (headerView == null) {
            return;
        }
        int headerViewHeight = headerView.getHeight();
        viewi2 = null;
        top = 0;
        height = 0;
        // With position 0 first, viewi is the header and viewi2 the row after it; with position 1
        // first, viewi2 is that row and viewi is null.
        if ((getChildCount() > 0) && (firstVisibleItem == 0)) {
            // ブロック上部際にHeaderViewがある
            viewi = getChildAt(0);
            if (viewi == null) {
                return;
            }
            top = viewi.getTop();
            height = viewi.getHeight();

            if (getChildCount() > 1) {
                viewi2 = getChildAt(1);
            }
        } else if (firstVisibleItem == 1) {
            viewi = null;
            viewi2 = getChildAt(0);
        } else {
            viewi = null;
        }

        // While the finger drags, the header state follows how far the header is pulled down.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            // A running refresh ignores drags; otherwise pull states are entered only when the
            // adapter has rows besides the header and footer.
            if (pullState == DO_PULL_REFRESH) {
                // なにもしない
            } else if (getAdapter() != null && getAdapter().getCount() > 2) {
                // Applies only while the header row is the first visible item; once it scrolls
                // away, the else branch resets any pull state.
                if (firstVisibleItem == 0 && headerImage != null && headerText != null) {
                    // We need to rotate the (up) arrow image to signal the state.
                    headerImage.setVisibility(View.VISIBLE);
                    // The header stays not ready while its bottom is above headerHeight minus
                    // releasableMargin and its top is negative, unless it is already ready.
                    // Example: headerHeight 100 and margin 20 make bottom 85, top -15 ready, while
                    // bottom 70, top -30 stays pulling.
                    if (headerView.getBottom() < headerHeight - releasableMargin
                            && headerView.getTop() < 0 || pullState == DO_PULL_NEXT_LIST_READY) {
                        // A ready pull drops back to pulling only once the bottom falls below
                        // headerHeight minus releaseCancelMargin, so between the two margins it
                        // stays ready; the flip-down runs only when leaving a non-NONE state.
                        if (headerView.getBottom() < headerHeight - releaseCancelMargin
                                && pullState != DO_PULL_LIST) {
                            headerText
                                    .setTextColor(getResources().getColor(R.color.button_black_text_color));
                            headerText.setText(R.string.pull_to_refresh_pull_label);
                            if (pullState != DO_PULL_NONE) {
                                headerImage.clearAnimation();
                                headerImage.startAnimation(flipDownAnimation);
                            }
                            pullState = DO_PULL_LIST;
                        }
                    } else {
                        headerText
                                .setTextColor(getResources().getColor(R.color.button_black_text_color));
                        headerText.setText(R.string.pull_to_refresh_release_label);
                        // Reached only on entering ready, because an already ready state takes the
                        // first branch, so the flip runs once per change.
                        headerImage.clearAnimation();
                        headerImage.startAnimation(flipUpAnimation);
                        pullState = DO_PULL_NEXT_LIST_READY;
                    }
                } else {
                    // 準備中のStateリセット
                    resetHeader();
                }
            }

        } else if (scrollState == SCROLL_STATE_FLING) {
            // ヘッダが見える位置まで戻ろうとしているとき、戻りアニメーションを開始する
            if (!busy && firstVisibleItem == 0 && pullState != DO_PULL_REFRESH
                    && top + height >= headerViewHeight) {
                // Reached when a fling hits the top with the header fully shown and no scroll-back
                // (busy) or refresh running; the header is then animated away.
                startScrollBackAnimation(viewi, viewi2);
            }

        } else if (scrollState == SCROLL_STATE_IDLE) {
            // 最上部でスクロールが止まったとき、戻りアニメーションを開始する
            if (pullState == DO_PULL_NONE && firstVisibleItem == 0 && !busy
                    && getAdapter() != null && viewi != null && viewi.getBottom() > 0) {
                // Reached when scrolling stops at the top in DO_PULL_NONE with part of the header
                // still visible.
                startScrollBackAnimation(viewi, viewi2);
            }

        }

        // The outside listener is called after this view's own handling.
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void startScrollBackAnimation(final View viewi, final View viewi2) {
        DebugLog.verboseMark();
        // Needs the first timeline row, whose timeline_tweet_pull_to_refresh_back view is padded
        // to fake the header shrinking.
        if (viewi2 == null) {
            DebugLog.verbose("firstItem == null");
            return;
        }
        // Marks the animation as running; onTouchEvent and clearBusy clear it, which stops the
        // handler at its next message.
        busy = true;
        final long startTime = System.currentTimeMillis();

        // The Handler posts itself a message every 10 ms. Each step reselects position 1 so the
        // header stays off screen and shrinks the row's top padding.
        new Handler() {
            private boolean first = true;

            @Override
            public final void handleMessage(Message msg) {
                if (!busy) {
                    return;
                }

                setSelection(1);
                View view = viewi2.findViewById(R.id.timeline_tweet_pull_to_refresh_back);
                if (first) {
                    // タッチモードリセット
                    try {
                        Field f = AbsListView.class.getDeclaredField("mTouchMode");
                        f.setAccessible(true);
                        f.setInt(PullToRefreshListView.this, -1);
                    } catch (Exception e) {
                    }

                    // On the first step the padding starts at the header's bottom edge; if the
                    // header was already above the top, no padding is set and no further message
                    // is posted.
                    int top = viewi.getTop();
                    int bottom = top + viewi.getHeight();
                    if (bottom < 0) { // 上まで回復できた場合
                        return;
                    }

                    if (view != null) {
                        view.setPadding(0, bottom, 0, 0);
                    }
                }
                first = false;

                if (view != null) {
                    try {
                        // Each step keeps five sixths of the padding. Example: 120 becomes 100,
                        // then 83, then 69, and integer division reaches 0 in the end.
                        view.setPadding(0, view.getPaddingTop() * 5 / 6, 0, 0);
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
                // Stops after 1500 ms whatever padding is left; that padding is cleared by
                // onScrollStateChanged when the next drag starts.
                if (System.currentTimeMillis() > startTime + 1500) {
                    resetHeader();
                } else {
                    sendEmptyMessageDelayed(0, 10);
                }

            }
        }.sendEmptyMessageDelayed(0, 10);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Stored first because onScroll reads it to choose its branch.
        this.scrollState = scrollState;
        if (this.scrollState == SCROLL_STATE_IDLE) {
            // Becoming idle re-runs onScroll so that its idle branch can start the scroll-back
            // even without further movement.
            onScroll(this, getFirstVisiblePosition(), getChildCount(), getCount());
        } else if (this.scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            // スクロール開始時に保留中の再読み込みを取り消す
            TabViewActivity.setPendingReload(false);
            TabViewActivity.cancelPendingReload();

            // 戻りアニメーションで付けた余白がある場合は、その余白を消す
            if (getCount() > 2) {
                // Clears the padding on child 1, the row that the scroll-back animation pads when
                // the list is at the top.
                final View view2 = getChildAt(1);
                if (view2 != null) {
                    final View layout = view2.findViewById(R.id.timeline_tweet_pull_to_refresh_back);
                    if (layout != null) {
                        layout.setPadding(0, 0, 0, 0);
                    }
                }
            }
        }

        // Passed on after the internal handling, the same as onScroll.
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /** ヘッダを更新中の表示にする */
    public final void startRefreshing() {
        showHeaderRefreshing(R.string.pull_to_refresh_refreshing_label);
    }
    
    /**
     * Replaces the arrow with the spinner and the given label, and sets DO_PULL_REFRESH, which
     * blocks pull handling until resetHeader runs; resetHeader also sets the arrow image again.
     */
    public final void showHeaderRefreshing(int resId) {
        resetHeaderPadding();
        headerImage.setVisibility(View.GONE);
        headerImage.setImageDrawable(null);
        headerProgress.setVisibility(View.VISIBLE);
        headerText.setTextColor(getResources().getColor(R.color.button_black_text_color));
        headerText.setText(resId);
        headerBgLayout.setBackgroundResource(R.drawable.ptr_bg);

        pullState = DO_PULL_REFRESH;
    }

    /**
     * Sets DO_PULL_BUTTON, which stops onTouchEvent from starting another load until resetFooter
     * runs.
     */
    public final void showFooterRefreshing() {
        footerImage.setVisibility(View.GONE);
        footerImage.setImageDrawable(null);
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setTextColor(getResources().getColor(R.color.button_black_text_color));
        footerText.setText(R.string.pull_to_next_load_refreshing_label);
        footerButton.setBackgroundResource(R.drawable.ptr_bg);

        pullState = DO_PULL_BUTTON;
    }

    /** リスト引っ張り上部コールバック実施 */
    public final void onRefreshRequested() {
        // Without an observer nothing is loaded, but the header stays in the refreshing state
        // until it is reset.
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /** リスト引っ張り下部コールバック実施 */
    public final void onLoadMoreRequested() {
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore();
        }
    }

    /** Resets the list to a normal state after a refresh. */
    public final void resetBothStates() {
        // Each reset acts only on its own states, so calling both restores whichever side is
        // active and also updates the footer's visibility.
        resetHeader();
        resetFooter();
    }

    /** ヘッダとフッタをリセットし、必要なら再描画する */
    public final void refreshViews() {
        resetHeader();
        resetFooter();
        // invalidateViews is skipped when the footer's top is 0 or negative.
        if (footerView.getTop() > 0) {
            invalidateViews();
        }
    }

    /**
     * Hides the footer content but keeps its space, and removes the click listener that swallowed
     * margin taps.
     */
    public final void disableFooter() {
        footerLayout.setVisibility(View.INVISIBLE);
        footerView.setOnClickListener(null);
    }

    public final void hideFooter() {
        DebugLog.verboseMark();
        // Records the current bottom padding for onMeasure to restore, then shrinks the footer to
        // the hidden height from resources, cut down to an int.
        footerPaddingBottom = footerView.getPaddingBottom();
        footerLayout.setVisibility(View.GONE);
        // 表示を隠す。viewの隙間を削除する
        float footerViewHeight = context.getResources().getDimension(
                R.dimen.pull_to_refresh_hidden_next_load_view_height);
        ViewGroup.LayoutParams lparams = footerView.getLayoutParams();
        lparams.height = (int) footerViewHeight;
        footerView.setLayoutParams(lparams);
        footerView.setOnClickListener(null);
    }

    public final void hideHeader() {
        DebugLog.verboseMark();
        // Zeroing this keeps later resetHeaderPadding calls from restoring the original top
        // padding.
        headerPaddingTop = 0;
        headerLayout.setVisibility(View.GONE);
        // 表示を隠す。viewの隙間を削除する
        ViewGroup.LayoutParams lparams = headerView.getLayoutParams();
        // Height 0 collapses the header row while it stays position 0, so position 1 is still the
        // first real row.
        lparams.height = 0;
        headerView.setLayoutParams(lparams);
        headerView.setOnClickListener(null);
        resetHeaderPadding();
    }

    /**
     * -1 means nothing is saved; clearSavedPosition sets it back to that value.
     */
    public final int getSavedPosition() {
        return savedPosition;
    }

    public final void clearSavedPosition() {
        savedPosition = -1;
    }
    
    public final int getScrollState() {
        return scrollState;
    }
    
    /**
     * Clearing busy also stops a running scroll-back animation at its next step.
     */
    public final void clearBusy() {
        busy = false;
    }
}
