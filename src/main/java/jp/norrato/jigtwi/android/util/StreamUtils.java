/*
 * Reads an input stream to its end into a byte array, logging any failure and returning null.
 */
package jp.norrato.jigtwi.android.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * ストリームに関するユーティリティクラスです。
 */
public final class StreamUtils {

	public static byte[] readAll(final InputStream is) {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			// Stops when read returns 0 or -1. The stream is not closed here, so the caller still
			// owns it.
			for (int bufferLength = 0; (bufferLength = is.read(buffer)) > 0;) {
				baos.write(buffer, 0, bufferLength);
			}
			return baos.toByteArray();
		} catch (final Exception e) {
			DebugLog.logException(e);
		}
		return null;
	}

}
