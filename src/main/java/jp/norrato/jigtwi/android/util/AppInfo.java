/*
 * Reads package, device, network and display facts from the Android system, and resolves image
 * content URIs to local files and back. getFileFromUri queries the content resolver for a file
 * path and, when none is usable, hands off to copyUriToCache, which streams the content into a
 * single fixed cache file. getUriFromFile does the reverse lookup in the external image store.
 * getVersionName feeds both the device-info string and isLongVersionName, which the analytics hook
 * uses.
 */
package jp.norrato.jigtwi.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * アプリケーションの情報に関するユーティリティです。
 */
public final class AppInfo {

	/**
	 * デバイス種別・バージョン情報を取得します。
	 * @param context	コンテキストです。
	 * @return デバイス種別・バージョン情報です。
	 */
	public static String getDeviceInfo(final Context context) {
		// With a version name the result has the form 【Ver.<name>:<model>:<release>】; if the
		// package lookup fails, the Ver. part is dropped.
		final String versionName = AppInfo.getVersionName(context);
		if (versionName != null) {
			return "\u3010Ver." + versionName + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE + '\u3011';
		}
		return '\u3010' + Build.MODEL + ":" + Build.VERSION.RELEASE + '\u3011';
	}

	/**
	 * アプリケーションのバージョン名を取得します。
	 * @param context	コンテキストです。
	 * @return アプリケーションのバージョン名です。
	 */
	public static String getVersionName(final Context context) {
		final PackageManager pm = context.getPackageManager();
		try {
			return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (final NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * アプリケーションのバージョンコードを取得します。
	 * @param context	コンテキストです。
	 * @return アプリケーションのバージョンコードです。
	 */
	public static int getAppVersionCode(final Context context) {
		// Stays 0 when the app's own package cannot be found.
		int versionCode = 0;
		try {
			versionCode = Integer.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.versionCode);
		} catch (final NameNotFoundException e) {}
		return versionCode;
	}

    /**
     * Resolves a content URI to a File, first through the DATA column path and otherwise by
     * copying the content into the cache. Returns null for a null uri, for gallery3d rows without
     * a display-name column, or when copying fails.
     */
    public static File getFileFromUri(final Context context, Uri uri) {

    	DebugLog.verbose(uri);
        if (uri == null) {
            return null;
        }

        String path = null;
        final String[] project = { MediaColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME };
        final String ptn = "content://com.android.gallery3d.provider";
        // The query runs on the URI as passed in, before the gallery3d rewrite below, so the
        // cursor describes the caller's provider.
        final Cursor c = context.getContentResolver().query(uri, project, null, null, null);

        // URIs from the com.android.gallery3d provider are rewritten to the
        // com.google.android.gallery3d authority, because the checks below and in copyUriToCache
        // recognize only the rewritten form.
        if (uri.toString().startsWith(ptn)) {
        	uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }

        if (c != null) {
            try {
            c.moveToFirst();
            final int column_index = c.getColumnIndex(MediaColumns.DATA);
            final int column_index2 = c.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);

            // For gallery3d URIs the DATA path is ignored and the content is always copied, as
            // long as the cursor has a display-name column.
            if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
            	if (column_index2 == -1) {
                    return null;
                }
            	return AppInfo.copyUriToCache(context, uri);
            }

            // A missing column or a null path falls back to copying; otherwise the path is wrapped
            // as it is, without checking that the file exists.
            path = column_index != -1 ? c.getString(column_index) : null;
            DebugLog.verbose(path);
            if (path == null) {
                return AppInfo.copyUriToCache(context, uri);
            }

            return new File(path);
            } finally {
                c.close();
            }
        } else {
            // When the provider query returns no cursor, the content is copied as well.
            return AppInfo.copyUriToCache(context, uri);
        }
    }

    /**
     * Copies the URI's bytes into <cacheDir>/temp.jpg and overwrites any earlier copy, so each
     * call replaces the file that an earlier call returned. gallery3d URIs are opened through the
     * content resolver; any other URI string is opened as a java.net.URL.
     */
    private static File copyUriToCache(final Context context, final Uri uri) {
    	final File cacheDir = context.getCacheDir();
        if(!cacheDir.exists()) cacheDir.mkdirs();
        final File copyToFile = new File(cacheDir, "temp.jpg");

    	InputStream is = null;
    	OutputStream os = null;
    	try {
    		if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
	    		is = context.getContentResolver().openInputStream(uri);
    		} else {
    			is = new URL(uri.toString()).openStream();
    		}

    		os = new FileOutputStream(copyToFile);

        	// Copies 1 KB at a time until read returns -1. Any exception returns null, and the
        	// finally block closes both streams.
        	while(true) {
        	    final byte[] buffer = new byte[1024];
        	    final int bufferLength = is.read(buffer);
        	    if(bufferLength == -1) break;
        	    os.write(buffer, 0, bufferLength);
        	}
        	os.close();
    	}
    	catch(final Exception e) {
    		DebugLog.logException(e);
    		return null;
    	}
    	finally {
    		try { if (is != null) is.close(); } catch (final IOException e) {}
    		try { if (os != null) os.close(); } catch (final IOException e) {}
    	}

    	return copyToFile;
    }
    
    public static Uri getUriFromFile(final Context context, final File file) {
    	
        try {
	    	final String fileName = file.getAbsolutePath();

	    	final Cursor cur = context.getContentResolver().query(
	                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                null, "_data = ?", new String[] {fileName}, null);
	        final int id;
	        try {
	        cur.moveToFirst();
	
	        id = cur.getInt(cur.getColumnIndex(BaseColumns._ID));
	        } finally {
	        	cur.close();
	        }
	
	
	        String uri = "content://media/external/images/media/";
	        uri += id;
	
	        final Uri myUri = Uri.parse(uri);
	
	        return myUri;
        }
        catch(final Exception e) {
        	DebugLog.logException(e);
        	return null;
        }
    }

	/**
	 * アプリケーションのバージョン名が長い名称かどうかを判定します。
	 * @param context	コンテキストです。
	 * @return バージョン名が長い場合は true を、そうでない場合は false を返却します。
	 */
	public static boolean isLongVersionName(final Context context) {
		// True for more than seven characters, e.g. an eight-character name gives true and a
		// seven-character one gives false.
		return getVersionName(context).length() > 7;
	}

	/**
	 * ネットワークの接続状態を取得します。
	 * @param context	コンテキストです。
	 * @return ネットワークに接続されている場合は true を、そうでない場合は false を返却します。
	 * @category util
	 */
	public static boolean isNetworkAvailable(final Context context) {
	    boolean isConnected = false;
	    try {
	    	final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	// Any failure, such as a missing connectivity service, is logged and reported as not
	    	// connected.
	    	if (cm.getActiveNetworkInfo() != null) {
	    		isConnected = cm.getActiveNetworkInfo().isConnected();
	    	}
	    }
	    catch (final Exception e) {
	    	DebugLog.logException(e);
	    }

		return isConnected;
	}

	public static boolean isWifiConnected(final Context context) {

		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}

		final NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			// Only an active network that is Wi-Fi and currently connected counts; a null manager
			// or no active network gives false.
			return (info.getType() == ConnectivityManager.TYPE_WIFI) && info.isConnected();
		}
		return false;
	}

	/**
	 * 画面のサイズを取得します。
	 * @param context	コンテキストです。
	 * @return 画面のサイズを返します。
	 */
	@SuppressWarnings("deprecation")
	public static Rect getDisplayRect(final Context context) {
		// Uses the default display's width and height in pixels, and the Rect's origin is always
		// 0,0.
		final WindowManager windowManager =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final int displayWidth = windowManager.getDefaultDisplay().getWidth();
		final int displayHeight = windowManager.getDefaultDisplay().getHeight();

		return new Rect(0, 0, displayWidth, displayHeight);
	}

	/**
	 * マニフェストでデバッグ可能 (android:debuggable) とされているかどうかを判定します。
	 * @param context	コンテキストです。
	 * @return デバッグ可能な場合は true を返却します。
	 */
	public static boolean isDebuggable(final Context context) {
		// Reads the FLAG_DEBUGGABLE bit from the installed application's flags, independent of the
		// AppConfig debug mode used by the three methods below.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * デバッグモードかどうかを判定します。通常の実行では false です。
	 * @param context	コンテキストです。
	 * @return デバッグモードの場合は true を返却します。
	 */
	public static boolean isDebugEnabled(final Context context) {
		// isDebugEnabled, isDebugMonitorEnabled and isTestMode each return this same AppConfig
		// value.
		return AppConfig.isDebugMode(context);
	}

	/**
	 * メモリモニタを表示するかどうかを判定します。デバッグモードでのみ表示します。
	 * @param context	コンテキストです。
	 * @return 表示する場合は true を返却します。
	 */
	public static boolean isDebugMonitorEnabled(final Context context) {
		return AppConfig.isDebugMode(context);
	}

	/**
	 * テスト用のバージョン情報を参照するかどうかを判定します。デバッグモードでのみ true です。
	 * @param context	コンテキストです。
	 * @return テストモードの場合は true を返却します。
	 */
	public static boolean isTestMode(final Context context) {
		return AppConfig.isDebugMode(context);
	}
}
