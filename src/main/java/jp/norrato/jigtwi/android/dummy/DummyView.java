/*
 * A view that, after drawing its own children, paints another view over itself from its own
 * top-left corner. It uses that view's drawing cache bitmap when one is available.
 */
package jp.norrato.jigtwi.android.dummy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class DummyView extends View {
	/**
	 * このViewの上に描画するView
	 */
	private View mirroredView;
	
	public DummyView(Context context) {
		super(context);
	}

	public DummyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DummyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void setMirroredView(View aView) {
		mirroredView = aView;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mirroredView != null) {
			canvas.save();
			Bitmap bitmap = mirroredView.getDrawingCache();
			// Without a cached bitmap the mirrored view is drawn straight onto this canvas; save
			// and restore keep any canvas changes it makes from reaching later drawing.
			if (bitmap == null) {
				mirroredView.draw(canvas);
			} else {
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
			canvas.restore();
		}
	}

}
