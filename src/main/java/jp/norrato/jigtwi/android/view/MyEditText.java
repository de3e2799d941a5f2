/*
 * EditText subclass with no behaviour of its own; it declares only the constructor that layout
 * inflation calls.
 */
package jp.norrato.jigtwi.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The search box's text field.
 */
public class MyEditText extends EditText {

	public MyEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
