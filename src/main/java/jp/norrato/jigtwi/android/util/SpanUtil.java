/*
 * Wraps a whole string in one style span, either underline, bold or a foreground color, each
 * applied with flags 0.
 */
package jp.norrato.jigtwi.android.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

public final class SpanUtil {
    public static SpannableString underline(String str) {
        SpannableString s = new SpannableString(str);
        s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
        return s;
    }

    public static SpannableString bold(String str) {
        SpannableString s = new SpannableString(str);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        return s;
    }

    /**
     * color is a packed ARGB int, as ForegroundColorSpan expects.
     */
    public static SpannableString colored(String str, int color) {
        SpannableString s = new SpannableString(str);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        return s;
    }
}
