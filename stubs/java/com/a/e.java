/*
 * Stand-in for com.a.e, the shrunk (renamed) copy of twitter-text's Validator that the app was
 * built with. It hands on to com.twitter.Validator from com.twitter:twitter-text.
 */
package com.a;

import com.twitter.Validator;

public class e {
    /**
     * Tweet length of text, with every http link counted as httpLength and every https link as
     * httpsLength characters.
     */
    public int a(String text, int httpLength, int httpsLength) {
        Validator validator = new Validator();
        validator.setShortUrlLength(httpLength);
        validator.setShortUrlLengthHttps(httpsLength);
        return validator.getTweetLength(text);
    }
}
