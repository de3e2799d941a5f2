/*
 * Stand-in for the APPTIZER SDK's jp.co.galterix.android.Encryptor, whose keys can't be had here.
 * It decodes nothing: decrypt ignores the value it is given and answers with the tracking host of
 * the stand-in server, named by the system property "apptizer.server.url" (default
 * http://apptizer.example, which the hosts setting points here); encrypt has no key and refuses.
 */
package jp.co.galterix.android;

import java.security.GeneralSecurityException;

public final class Encryptor {

    public enum Key {
        XUNIQ
    }

    public static String encrypt(final String text, final Key key)
        throws GeneralSecurityException {
        throw new GeneralSecurityException("the stand-in has no key");
    }

    public static String decrypt(final String text) throws GeneralSecurityException {
        if (text == null || text.length() == 0) {
            throw new GeneralSecurityException("nothing to decrypt");
        }
        return System.getProperty("apptizer.server.url", "http://apptizer.example");
    }
}
