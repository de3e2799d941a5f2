package jp.co.galterix.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

/**
 * URL組み立てのユーティリティ.
 */
public class Util {

    /**
     * Fills the {n} placeholders of pattern with params[n], each URL-encoded as UTF-8; a null
     * param gives "". For example, ("/p/track?_xtrack={0}", {"a b"}) gives "/p/track?_xtrack=a+b".
     */
    public static String formatUrl(String pattern, String[] params) {
        String[] encoded = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            try {
                encoded[i] = params[i] == null ? "" : URLEncoder.encode(params[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported.
                throw new IllegalStateException(e);
            }
        }
        return MessageFormat.format(pattern, (Object[]) encoded);
    }
}
