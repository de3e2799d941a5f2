/*
 * A square color picker that draws a hue ring around a saturation/value square, both in
 * coordinates centered on the view. onMeasure takes half the given width as the radius and
 * rebuilds all geometry and shaders through initPaints. Touches on the ring pick a hue by angle,
 * interpolated across hueColors. Touches in the square combine the current hue with the touched
 * saturation and value. Each pick updates color and hue, reports to the listener and redraws, so
 * the square is repainted for the new hue.
 */
package jp.norrato.jigtwi.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import jp.norrato.jigtwi.android.util.DebugLog;

public class ColorPickerView extends View {
    private Paint ringPaint;
    private Paint squarePaint;
    private int[] hueColors;
    private int[] valueColors;
    private Shader hueShader;
    private Shader valueShader;
    private float hue = 0.0f;
    /**
     * Starting values only; onMeasure replaces radius and initPaints recomputes the ring width and
     * square bounds from it.
     */
    private int radius = 100;
    private int ringWidth = radius / 4;
    private float squareLeft = -radius / 2;
    private float squareRight = radius / 2;
    private int color;
    private ColorChangeListener listener;
    
    public ColorPickerView(Context context) {
        super(context);
        initPaints();
    }
    
    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }
    
    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }
    
    /**
     * Shaders are built at fixed coordinates, so this has to run again whenever radius changes or
     * the ring and square keep their old size.
     */
    private void initPaints() {
        ringWidth = radius / 4;
        squareLeft = -radius / 2;
        squareRight = radius / 2;
        // The first and last stops are equal, so the sweep closes without a seam where the angle
        // wraps from 1 back to 0.
        hueColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
                0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
        valueColors = new int[] { 0xFF000000, 0xFF888888, 0xFFFFFFFF };
        // Centered at the origin, which matches onDraw's translate to the middle of the view.
        hueShader = new SweepGradient(0, 0, hueColors, null);
        valueShader = new LinearGradient(squareLeft, 0, squareRight, 0, valueColors, null,
                Shader.TileMode.CLAMP);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setShader(hueShader);
        ringPaint.setStrokeWidth(ringWidth);
        squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        squarePaint.setStyle(Paint.Style.FILL);
        squarePaint.setShader(valueShader);
        squarePaint.setStrokeWidth(2);
    }
    
    public final void setListener(ColorChangeListener listener) {
        this.listener = listener;
    }
    
    /**
     * Also derives hue, so the square is redrawn for the new color's hue, and notifies the
     * listener as a touch pick would.
     */
    public final void setColor(int color) {
        this.color = color;
        hue = extractHue(color);
        if (listener != null) {
            listener.onColorChanged(color);
        }
        invalidate();
    }
    
    /**
     * Paints the square as about 200 horizontal lines, one per value step of .005 from top to
     * bottom. Each line gets a gradient whose ten stops run across saturation 0 to about 0.9 at
     * the current hue. Rows start at squareLeft and advance radius * pos1, so they fill the
     * square's height.
     */
    private void drawSquare(Canvas c) {
        int segments = 10;
        for (float pos1 = 0.0f; pos1 < 1.0f; pos1 += .005f) {
            valueColors = new int[segments];
            float pos2 = 0.0f;
            for (int i = 0; i < segments; i++) {
                int value = hsvToColor(hue, pos2, pos1);
                valueColors[i] = value;
                pos2 += 0.1;
            }
            valueShader = new LinearGradient(squareLeft, 0, squareRight, 0, valueColors, null, Shader.TileMode.CLAMP);
            squarePaint.setShader(valueShader);
            c.drawLine(squareLeft, squareLeft + (radius * pos1), squareRight, squareLeft + (radius * pos1), squarePaint);
        }
    }

    
    @Override
    protected void onDraw(Canvas c) {
        // Inset by half the stroke width so the stroked ring stays inside the radius-sized bounds.
        float r = radius - ringPaint.getStrokeWidth() * 0.5f;
        c.translate(radius, radius);
        c.drawOval(new RectF(-r, -r, r, r), ringPaint);
        drawSquare(c);
    }
    
    @Override
    protected void onMeasure(int widthAndState, int heightAndState) {
        // Height is forced to equal width, so the picker is always square.
        radius = (MeasureSpec.getSize(widthAndState) / 2);
        initPaints();
        setMeasuredDimension(radius * 2, radius * 2);
    }
    
    private static float extractHue(int rgb) {
        float[] hsv = new float[3];
        Color.colorToHSV(rgb, hsv);
        return hsv[0];
    }
    
    /**
     * Linear mix rounded to an int: a=0, b=255, t=0.5 gives 0 + round(127.5) = 128.
     */
    private static int mixChannel(int a, int b, float t) {
        return a + Math.round(t * (b - a));
    }
    
    private static int hsvToColor(float h, float s, float v) {
        float[] hsv = new float[3];
        // Clamps each component into the range Color.HSVToColor accepts; hue is capped at 359
        // rather than 360.
        if (h >= 360) h = 359;
        else if (h < 0) h = 0;
        if (s > 1) s = 1;
        else if (s < 0) s = 0;
        if (v > 1) v = 1;
        else if (v < 0) v = 0;
        hsv[0] = h;
        hsv[1] = s;
        hsv[2] = v;
        return Color.HSVToColor(hsv);
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DebugLog.verbose(event);
        // Shifts touch coordinates so the origin is the center, the same frame used for drawing.
        float x = event.getX() - radius;
        float y = event.getY() - radius;
        float distance = FloatMath.sqrt(x * x + y * y);
        boolean isRingTouched = false;
        boolean isSquareTouched = false;
        // The ring is the band between radius - ringWidth and radius; the square is tested only
        // inside the ring's inner disk.
        if (distance <= this.radius) {
            if (distance > this.radius - this.ringWidth) {
                isRingTouched = true;
            }
            else if (x >= squareLeft && x < squareRight && y >= squareLeft && y < squareRight) {
                isSquareTouched = true;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onColorChanged(color);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (isRingTouched) {
                    // atan2 divided by 2π gives a fraction of a turn from -0.5 to 0.5, and
                    // negatives are shifted into 0..1. A touch straight above the center gives
                    // atan2(-1, 0) = -π/2, so -0.25 becomes 0.75.
                    float angle = (float) Math.atan2(y, x) / (float) (Math.PI * 2);
                    if (angle < 0) {
                        angle += 1;
                    }
                    color = interpolColor(hueColors, angle);
                    hue = extractHue(color);
                    listener.onColorChanged(color);
                    invalidate();
                }
                else if (isSquareTouched) {
                    // Horizontal position becomes the saturation argument and vertical position
                    // the value argument, matching drawSquare's layout. A touch at the square's
                    // center gives 0.5 for both.
                    float value = (x - squareLeft) / radius;
                    float saturation = (y - squareLeft) / radius;
                    color = hsvToColor(hue, value, saturation);
                    listener.onColorChanged(color);
                    invalidate();
                }
                else {
                    // Touches outside the ring and the square are still consumed, so the gesture
                    // stays with this view.
                    return true;
                }
                break;
            default:
                return true;
        }
        return true;
    }
    
    /**
     * Maps unit from 0 to 1 onto the color list and mixes the two neighbouring stops. With seven
     * colors and unit 0.75, p = 4.5, so i = 4 and the result is halfway between colors[4] and
     * colors[5].
     */
    private int interpolColor(int[] colors, float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        float p = unit * (colors.length - 1);
        int i = (int)p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = mixChannel(Color.alpha(c0), Color.alpha(c1), p);
        int r = mixChannel(Color.red(c0), Color.red(c1), p);
        int g = mixChannel(Color.green(c0), Color.green(c1), p);
        int b = mixChannel(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }
}
