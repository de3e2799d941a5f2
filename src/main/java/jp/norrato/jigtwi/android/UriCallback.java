/*
 * Callback through which a received Uri is handed to its implementer.
 */
package jp.norrato.jigtwi.android;

import android.net.Uri;

public interface UriCallback {
    public void onUriReceived(Uri uri);
}
