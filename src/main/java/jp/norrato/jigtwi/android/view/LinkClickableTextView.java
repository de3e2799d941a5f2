/*
 * Text view for tweet text that splits content into TweetText items and lays them out by hand.
 * Items come from text parsed with URL entities or keywords, or from a ready-made list. onMeasure
 * wraps each item into span rectangles that record pixel bounds and character ranges. onDraw
 * paints those spans and onTouchEvent hit-tests them, so spans must be computed before anything is
 * drawn or touched. Pressing an entity item highlights it and reports it to the item listener on
 * release. A release elsewhere notifies the background listener, and the retweet icon bitmap is
 * shared by all instances.
 */
package jp.norrato.jigtwi.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import jp.norrato.jigtwi.android.AttrIds;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.timeline.TweetText;
import jp.norrato.jigtwi.android.timeline.TweetTextSpan;

import twitter4j.URLEntity;

public class LinkClickableTextView extends View implements TextSizeable {

    /**
     * TweetText items in reading order; their spans are filled in by onMeasure and read by onDraw
     * and onTouchEvent.
     */
    protected List items;
    protected Rect iconRect;
    protected int textSize;
    protected int availableWidth;
    /**
     * Decoded lazily by setItems and decoded again if it has been recycled.
     */
    protected static Bitmap retweetIcon;
    private int lineSpacing;
    private int textColor;
    private int linkTextColor;
    private int underlineColor;
    private int selectedTextColor;
    private int highlightColor;
    private Paint paint;
    /**
     * Item and span rectangle under the current press, set on ACTION_DOWN; pressedItem is cleared
     * on release or cancel.
     */
    private TweetText pressedItem;
    private Rect pressedRect;
    private StatusSelectListener itemClickListener;
    private Updatable backgroundClickListener;
    private boolean singleLine = false;
    private boolean sideMarginEnabled = false;

    
    public LinkClickableTextView(Context context) {
        super(context);
        initPaint();
    }

    public LinkClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        // Attributes are read by index into AttrIds.attrIdsB, so these indices must follow that
        // array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.attrIdsB);
        String text = a.getString(5);
        if (text != null) {
            setTextWithEntities(text, null);
        }
        int size = a.getDimensionPixelSize(7, 0);
        if (size > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        // Every color falls back to opaque white when the attribute is absent.
        textColor = a.getColor(6, 0xffffffff);
        linkTextColor = a.getColor(4, 0xffffffff);
        underlineColor = a.getColor(3, 0xffffffff);
        selectedTextColor = a.getColor(2, 0xffffffff);
        highlightColor = a.getColor(1, 0xffffffff);
        invalidate();
        lineSpacing = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }
    
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }
    
    public final void setText(String text) {
        setTextWithEntities(text, null);
    }
    
    public final void setTextWithEntities(String text, URLEntity[] entities) {
        items = TweetText.parseWithEntities(text, entities);
        requestLayout();
        invalidate();
    }
    
    public final void setTextWithLinks(String text, String[] links) {
        items = TweetText.parseWithKeywords(text, links);
        // Keyword-linked text always switches the view into single-line mode.
        singleLine = true;
        requestLayout();
        invalidate();
    }

    public final void setItems(List items, boolean retweet) {
        this.items = items;
        if (retweet) {
            if (retweetIcon == null || retweetIcon.isRecycled()) {
                retweetIcon = BitmapFactory.decodeResource(getResources(), R.drawable.retweet);
            }
            // Source rectangle covering the whole bitmap, used by onDraw to scale the icon into
            // its span.
            iconRect = new Rect(0, 0, retweetIcon.getWidth(), retweetIcon.getHeight());
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int displayWidth = MeasureSpec.getSize(widthMeasureSpec);
        // With the side margin on, width comes from the display width minus the balloon margin,
        // ignoring the measure spec.
        if (sideMarginEnabled) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            displayWidth = wm.getDefaultDisplay().getWidth() - getResources().getDimensionPixelSize(R.dimen.timeline_balloon_margin_side);
        }
        // With no width there is nothing to wrap into, so the view measures as empty and no spans
        // are built.
        if (displayWidth == 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        availableWidth = displayWidth - getPaddingLeft() - getPaddingRight();
        int lastWidth = 0;
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // One line is the font's ascent-to-descent height plus one pixel; lineSpacing is added
        // only between lines.
        int itemHeight = (int) (fm.descent - fm.ascent) + 1;
        int itemStep = itemHeight + lineSpacing;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        // Keeps half a text size free at the right edge: availableWidth 300 with textSize 20 gives
        // maxX 290; never below zero.
        int maxX = Math.max(availableWidth - textSize / 2, 0);
        // Items whose stored view equals this range keep their existing spans and are not laid out
        // again.
        ClickRange view = new ClickRange(this, x, y, maxX, itemHeight);
        int iconWidth = 0;
        int iconHeight = 0;
        if (retweetIcon != null) {
            // Scales the icon with the text size relative to the default size: a 32 px icon at
            // textSize 24 with a reference of 16 becomes 48 px.
            final float REFERENCE_SIZE = getResources().getDimension(R.dimen.default_text_size);
            iconWidth = (int) (retweetIcon.getWidth() * textSize / REFERENCE_SIZE);
            iconHeight = (int) (retweetIcon.getHeight() * textSize / REFERENCE_SIZE);
        }
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                TweetText item = (TweetText) items.get(i);
                if (view.equals(item.getView())) {
                    continue;
                }
                item.setView(view);
                item.clearSpans();
                if (item.isRetweet()) {
                    int itemX = x + lastWidth;
                    // Centers the icon vertically within the line.
                    int itemY = y + (itemHeight - iconHeight) / 2;
                    item.addSpan(new Rect(itemX, itemY, itemX + iconWidth, itemY + iconHeight), (short) 0, (short) 0);
                    lastWidth += iconWidth;
                }
                else {
                    if (item.isHashtag()) {
                        // Hashtags are measured at 80% size, matching the size onDraw uses for
                        // them.
                        paint.setTextSize(textSize * 0.8f);
                    }
                    else {
                        paint.setTextSize(textSize);
                    }
                    String text = item.getText();
                    int length = text.length();
                    int start = 0;
                    while (start < length) {
                        // An item that is only a newline moves to the start of the next line and
                        // adds no span.
                        if (text.length() == 1 && text.equals("\n")) {
                            y += itemStep;
                            x = getPaddingLeft();
                            lastWidth = 0;
                            break;
                        }
                        // When the line is already full, breakText gets zero width and fits
                        // nothing, which leads to the wrap below.
                        if (maxX - lastWidth <= 0) {
                            lastWidth = maxX;
                        }
                        // breakText returns how many characters from start fit in the width left
                        // on this line.
                        int end = start + this.paint.breakText(text, start, length, true, maxX - lastWidth, null);
                        // Nothing fit: at the start of a line the rest of the item is dropped so
                        // the loop cannot spin; otherwise wrap and try again.
                        if (start == end) {
                            if (lastWidth == 0) {
                                break;
                            }
                            y += itemStep;
                            lastWidth = 0;
                            x = getPaddingLeft();
                            continue;
                        }
                        if (end > text.length()) {
                            end = text.length();
                        }
                        String wtext = text.substring(start, end);
                        int width = (int) paint.measureText(wtext);
                        if (sideMarginEnabled && i == items.size() - 1 && wtext.equals(" ") && end == length && lastWidth == 0 && start > 0) {
                            start = end;
                            continue; // 最後に半端な空白が残らない
                        }
                        // If the measured piece still overruns, drop its last character, or both
                        // halves of a surrogate pair, as long as one character remains.
                        if (width > maxX - lastWidth) {
                            int backwardsLength = 1;
                            if (wtext.length() >= 2 && Character.isSurrogatePair(wtext.charAt(wtext.length() - 2), wtext.charAt(wtext.length() - 1))) {
                                backwardsLength = 2;
                            }
                            int moreEnd = end - backwardsLength;
                            if (start < moreEnd) {
                                wtext = text.substring(start, moreEnd);
                                width = (int) paint.measureText(wtext);
                                end = moreEnd;
                            }
                        }
                        // closing punctuation is kept on the current line
                        final String punctuation = ",.、。，．)]}）】｝〉》〕」』’”";
                        // Only one trailing mark is pulled onto the line, even if that makes the
                        // span slightly wider than the space left.
                        boolean forward = (end < length) && (punctuation.indexOf(text.charAt(end)) >= 0);
                        if (forward) {
                            end++;
                            wtext = text.substring(start, end);
                            width = (int) paint.measureText(wtext);
                        }
                        int itemX = x + lastWidth;
                        // Character offsets are stored as shorts alongside the pixel rectangle of
                        // this piece.
                        item.addSpan(new Rect(itemX, y, itemX + width, y + itemHeight), (short) start, (short) end);
                        lastWidth += width;
                        // A piece ending in a newline ends the line, so the next piece starts at
                        // the left padding.
                        if (wtext.endsWith("\n")) {
                            y += itemStep;
                            lastWidth = 0;
                            x = getPaddingLeft();
                            start = end;
                        }
                        else {
                            start = end;
                        }
                    }
                }
            }
        }
        int measuredHeight = 0;
        if (items != null && items.size() != 0) {
            // Height is the bottom of the last span of the last item that has spans, plus bottom
            // padding. In single-line mode the first item's first span is used instead.
            int spanCount = singleLine ? 1 : items.size();
            List spans = ((TweetText) items.get(spanCount - 1)).getSpans();
            while (spans.size() == 0 && spanCount > 1) {
                spanCount--;
                spans = ((TweetText) items.get(spanCount - 1)).getSpans();
            }
            if (spans.size() != 0) {
                spanCount = singleLine ? 1 : spans.size();
                measuredHeight = ((TweetTextSpan) spans.get(spanCount - 1)).bounds.bottom + getPaddingBottom();
            }
        }
        // Width is the full display width, not the widest line.
        setMeasuredDimension(displayWidth, measuredHeight);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(textSize);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Distance from a span's top to the text baseline.
        int baseline = -fm.ascent;

        if (items == null) {
            return;
        }
        int lineCount = 0;
        int firstTop = 0;
        for (int i = 0; i < items.size(); i++) {
            TweetText item = (TweetText) items.get(i);
            List spans = item.getSpans();
            // The retweet icon is scaled into the first span's rectangle.
            if (item.isRetweet() && spans.size() > 0) {
                canvas.drawBitmap(retweetIcon, iconRect, ((TweetTextSpan) spans.get(0)).bounds, paint);
            }
            else {
                if (item.isHashtag()) {
                    paint.setTextSize(textSize * 0.8f);
                }
                else {
                    paint.setTextSize(textSize);
                }
                for (int j = 0; j < spans.size(); j++) {
                    TweetTextSpan span = (TweetTextSpan) spans.get(j);
                    Rect bounds = span.bounds;
                    String text = item.getText().substring(span.start, span.end);
                    // Single-line mode records the first line's top and stops at the first span
                    // below it. A span whose next span starts on a lower line gets "..." appended.
                    if (singleLine) {
                        if (lineCount == 0) {
                            firstTop = bounds.top;
                            lineCount++;
                        }
                        if (bounds.top > firstTop) {
                            lineCount++;
                        }
                        else {
                            if (j + 1 < spans.size() && ((TweetTextSpan) spans.get(j + 1)).bounds.top > firstTop) {
                                text = item.getText().substring(span.start, span.end) + "...";
                            }
                        }
                        if (lineCount > 1) {
                            return;
                        }
                    }
                    // Entity items get a filled highlight while pressed and an underline
                    // otherwise; the underline sits half of the font's bottom metric above the
                    // span's bottom.
                    if (item.getEntityType() != null) {
                        if (item == pressedItem) {
                            paint.setColor(highlightColor);
                            canvas.drawRect(bounds, paint);
                            paint.setColor(selectedTextColor);
                        }
                        else {
                            paint.setColor(underlineColor);
                            canvas.drawLine(bounds.left, bounds.bottom - fm.bottom / 2, bounds.right, bounds.bottom - fm.bottom / 2, paint);
                        }
                    }
                    else if (item.isMention()) {
                        // Mentions take underlineColor as their text color.
                        paint.setColor(underlineColor);
                    }
                    else if (item.isHashtag()) {
                        paint.setColor(linkTextColor);
                    }
                    else {
                        paint.setColor(textColor);
                    }
                    // Newlines only mark line breaks for layout and are not drawn.
                    canvas.drawText(text.replace("\n", ""), bounds.left, bounds.top + baseline, paint);
                }
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();
        // Only items with an entity type can be pressed; the first span containing the touch wins.
        if (action == MotionEvent.ACTION_DOWN) {
            List itemsList = items;
            if (itemsList != null) {
                for (int i = 0; i < itemsList.size(); i++) {
                    TweetText item = (TweetText) itemsList.get(i);
                    if (item.getEntityType() != null) {
                        List spans = item.getSpans();
                        for (int j = 0; j < spans.size(); j++) {
                            Rect bounds = ((TweetTextSpan) spans.get(j)).bounds;
                            if (bounds.contains(x, y)) { // pressed
                                pressedItem = item;
                                pressedRect = bounds;
                                short start = ((TweetTextSpan) spans.get(j)).start;
                                short end = ((TweetTextSpan) spans.get(j)).end;
                                // A one-character span at the start or end of a split item is
                                // swapped for its neighbouring span, so getPressedRect reports the
                                // larger piece.
                                if (j == 0 && end == 1 && spans.size() > 1) {
                                    pressedRect = ((TweetTextSpan) spans.get(j + 1)).bounds;
                                }
                                else if (j == spans.size() - 1 && start == item.getText().length() - 1 && spans.size() > 1) {
                                    pressedRect = ((TweetTextSpan) spans.get(j - 1)).bounds;
                                }
                                invalidate();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        else if (action == MotionEvent.ACTION_UP) {
            // A release reports the pressed item if there was one, and otherwise the background
            // listener's onRefresh is called.
            if (pressedItem != null) {
                if (itemClickListener != null) {
                    itemClickListener.onStatusSelected(pressedItem);
                }
                pressedItem = null;
                invalidate();
            }
            else if (backgroundClickListener != null) {
                backgroundClickListener.onRefresh();
            }
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            pressedItem = null;
            invalidate();
        }
        // Consuming every event, including ACTION_DOWN, keeps the later UP and CANCEL events
        // coming to this view.
        return true;
    }
    
    public final void setOnItemClickListener(StatusSelectListener listener) {
        itemClickListener = listener;
    }
    
    public final void setOnBackgroundClickListener(Updatable listener) {
        backgroundClickListener = listener;
    }

    @Override
    public void setTextSize(int unit, float value) {
        // Stores the size in pixels, truncated; it takes effect on the next measure and draw pass.
        textSize = (int) TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }
    
    public final Rect getPressedRect() {
        return pressedRect;
    }
    
    /**
     * Read during onMeasure, so it applies from the next layout pass.
     */
    public final void enableSideMargin() {
        sideMarginEnabled = true;
    }

    /**
     * Read by onMeasure and onDraw; the height then comes from the first item's first span.
     */
    public final void enableSingleLine() {
        singleLine = true;
    }
}
