/*
 * A LinearLayout whose background is a themed drawable. It loads an off image and an on image,
 * named by its background_off and background_on XML attributes, through ColoringCache. It starts
 * with the off image and registers a touch listener that is given this view.
 */
package jp.norrato.jigtwi.android.coloring;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ColoringLinearLayout extends LinearLayout {

	Drawable backgroundOn;
	private Drawable backgroundOff;
	private Rect paddingRect = new Rect();

	public ColoringLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Each attribute value is used as a plain drawable name, read from the app's own
		// namespace.
		String off = attrs.getAttributeValue("http://schemas.android.com/apk/res/jp.norrato.jigtwi.android", "background_off");
		String on = attrs.getAttributeValue("http://schemas.android.com/apk/res/jp.norrato.jigtwi.android", "background_on");
		backgroundOff = ColoringCache.loadDrawable(context, off);
		backgroundOn = ColoringCache.loadDrawable(context, on);

		resetBackground();

		setOnTouchListener(new PressedBackgroundTouchListener(this));
	}

	final void resetBackground() {
		setBackgroundKeepPadding(backgroundOff);
	}

	@SuppressWarnings("deprecation")
	final void setBackgroundKeepPadding(Drawable draw) {
		paddingRect.left = getPaddingLeft();
		paddingRect.right = getPaddingRight();
		paddingRect.top = getPaddingTop();
		paddingRect.bottom = getPaddingBottom();

		setBackgroundDrawable(draw);

		setPadding(paddingRect.left, paddingRect.top, paddingRect.right,
				paddingRect.bottom);
	}

}
