/*
 * Defines what ImageDownloadManager needs from a queued request: the url it tracks state under,
 * and an execute call that starts the request. The execute signature matches AsyncTask's, so
 * AsyncTask subclasses satisfy it with their inherited method.
 */
package jp.norrato.jigtwi.android.dl_img;

import android.os.AsyncTask;

public interface ImageRequest {

	String getUrl();

	AsyncTask<Void, Void, Void> execute(Void... params);
}
