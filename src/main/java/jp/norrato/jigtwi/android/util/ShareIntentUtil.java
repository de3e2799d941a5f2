/*
 * Turns an incoming share Intent into one piece of text or a file reference, saves it in a private
 * SharedPreferences file, and lets later code read it back or clear it. storeShareIntent follows
 * one of three paths: tweet-intent or share web URLs, status web URLs, or the Intent's extras.
 * Each path writes a shareType plus either shareString or shareFile. The getters and hasShareData
 * read those same keys, so storeShareIntent must run before them, and clearShareData resets them.
 * fetchPageTitle is unrelated to the stored data: it downloads a page and pulls out its title.
 */
package jp.norrato.jigtwi.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ShareIntentUtil {
    /**
     * Matches a tweet web-intent URL over http or https anywhere in the string, because callers
     * use find() rather than matches().
     */
    private static final Pattern intentPattern = Pattern.compile(
            "(https?://twitter.com/intent/tweet\\?)[\\w\\.\\-/_:\\#\\!\\?\\=\\&\\;\\,\\%\\~\\+]+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches share URLs on either the desktop or the mobile host; these go through the same
     * branch as intentPattern.
     */
    private static final Pattern sharePattern = Pattern.compile(
            "https?://(twitter.com/share|mobile.twitter.com/share)[\\w\\.\\-/:_\\#\\?\\=\\&\\;\\,\\%\\~\\+]+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches status URLs whose query begins directly with status=, on either host.
     */
    private static final Pattern statusPattern = Pattern.compile(
            "https?://(twitter.com/\\?status=|mobile.twitter.com/\\?status=)[\\w\\.\\-/_:\\#\\?\\=\\&\\;\\,\\%\\~\\+]+",
            Pattern.CASE_INSENSITIVE);

    /**
     * The Intent's data URI is tried first, and its extras are used only when the URI is missing
     * or matches none of the patterns. If nothing applies, the commit writes no changes and any
     * earlier values stay.
     */
    public static void storeShareIntent(Context context, Intent intent) {
        SharedPreferences pref = context.getSharedPreferences("ShareIntentUtil.PREFERENCE_FILE_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        Uri intentUri = intent.getData();
        Bundle extras = intent.getExtras();
        if (intentUri != null && (intentPattern.matcher(intentUri.toString()).find() ||
                sharePattern.matcher(intentUri.toString()).find())) {
            Uri uri = Uri.parse(intentUri.toString());
            // Only text is read from a copy in which each + becomes %20, so plus signs in it come
            // out as spaces; url, via and hashtags are read from the unmodified URI.
            String text = Uri.parse(intentUri.toString().replace("+", "%20")).getQueryParameter("text");
            String url = uri.getQueryParameter("url");
            String via = uri.getQueryParameter("via");
            String hashtags = uri.getQueryParameter("hashtags");
            StringBuilder builder = new StringBuilder();
            if (text != null) {
                builder.append(text + " ");
            }
            if (url != null) {
                builder.append(url + " ");
            }
            if (hashtags != null) {
                // Each comma-separated tag gets a # and a trailing space. Example:
                // text=Hi+there&hashtags=a,b&via=v builds "Hi there #a #b @vさんから".
                String[] tags = hashtags.split(",");
                for (int i=0; i<tags.length; i++) {
                    builder.append("#" + tags[i] + " ");
                }
            }
            if (via != null) {
                builder.append("@" + via + "さんから");
            }
            String shareStr = builder.toString();
            editor.putString("shareType", "webIntents");
            editor.putString("shareString", shareStr);
        } else if (intentUri != null && statusPattern.matcher(intentUri.toString()).find()) {
            // A status parameter wins, and text and url are used only when status is absent.
            Map<String, String> params = parseQuery(intentUri.toString());
            StringBuilder builder = new StringBuilder();
            if (params.containsKey("status")) {
                builder.append(params.get("status"));
                builder.append(" ");
            } else {
                if (params.containsKey("text")) {
                    builder.append(params.get("text"));
                    builder.append(" ");
                }
                if (params.containsKey("url")) {
                    builder.append(params.get("url"));
                    builder.append(" ");
                }
            }
            String shareStr = builder.toString();
            editor.putString("shareType", "webIntents");
            editor.putString("shareString", shareStr);
        } else if (extras != null) {
            if (extras.getCharSequence(Intent.EXTRA_TEXT) != null) {
                String shareStr = extras.getCharSequence(Intent.EXTRA_TEXT).toString();
                editor.putString("shareType", "webShare");
                editor.putString("shareString", shareStr);
            }
            // This is checked after EXTRA_TEXT, so when both extras exist shareType ends up as
            // galleryShare while shareString is still stored.
            if (extras.get(Intent.EXTRA_STREAM) != null) {
                String shareFile = extras.get(Intent.EXTRA_STREAM).toString();
                editor.putString("shareType", "galleryShare");
                editor.putString("shareFile", shareFile);
            }
        }
        editor.commit();
    }

    /**
     * Removes shareType and shareString, because putting null removes a key, but leaves shareFile
     * in place. With shareType gone, hasShareData already returns false.
     */
    public static void clearShareData(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ShareIntentUtil.PREFERENCE_FILE_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("shareType", null);
        editor.putString("shareString", null);
        editor.commit();
    }

    public static String getShareType(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ShareIntentUtil.PREFERENCE_FILE_NAME", Context.MODE_PRIVATE);
        return pref.getString("shareType", null);
    }

    public static String getShareString(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ShareIntentUtil.PREFERENCE_FILE_NAME", Context.MODE_PRIVATE);
        return pref.getString("shareString", null);
    }

    public static String getShareFile(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ShareIntentUtil.PREFERENCE_FILE_NAME", Context.MODE_PRIVATE);
        return pref.getString("shareFile", null);
    }

    /**
     * True only when a type was stored together with either text or a file path.
     */
    public static boolean hasShareData(Context context) {
        return getShareType(context) != null &&
                (getShareString(context) != null || getShareFile(context) != null);
    }

    /**
     * Returns null on a non-200 status, on any exception, or when no title line appears before
     * </head> or the end of the read bytes. The connection manager is shut down in every case.
     */
    public static String fetchPageTitle(String address) {
        HttpClient client = new DefaultHttpClient();

        try {
            HttpGet get = new HttpGet(address);
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream input = response.getEntity().getContent();
                // only the first 10240 bytes of the page are read
                byte[] buffer = new byte[10240];
                int len, offset = 0;
                int remain = buffer.length;
                for (;;) {
                    // offset marks where the next read lands and remain tracks how much room is
                    // left; at end of stream the buffer is trimmed to offset bytes. Example:
                    // chunks of 3000 and 1000 bytes followed by end of stream leave a 4000-byte
                    // array.
                    len = input.read(buffer, offset, remain);
                    if (len < 0) {
                        byte[] buf = new byte[offset];
                        System.arraycopy(buffer, 0, buf, 0, offset);
                        buffer = buf;
                        break;
                    }
                    remain -= len;
                    if (remain == 0) break;
                    offset += len;
                }
                ByteArrayInputStream bytearray = new ByteArrayInputStream(buffer);
                BufferedInputStream bufinput = new BufferedInputStream(bytearray);
                // The bytes are decoded with whatever charset name CharsetDetector.detect returns
                // for them. An unsupported name throws, ends in the catch, and the method returns
                // null.
                String charset = CharsetDetector.detect(buffer);
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        bufinput, Charset.forName(charset)));

                String line;
                // Lines are matched one at a time, so the title is found only when a plain <title>
                // tag and its closing tag sit on the same line. With several titles on one line,
                // the greedy group runs to the last </title>.
                Pattern pattern1 = Pattern.compile("<title>(.*)</title>",Pattern.CASE_INSENSITIVE);
                Pattern pattern2 = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);
                for (;;) {
                    line = reader.readLine();
                    if (line == null) break;
                    Matcher matcher1 = pattern1.matcher(line);
                    if (matcher1.find()) {
                        return UrlUtils.decodeHtmlEntities(matcher1.group(1));
                    }
                    Matcher matcher2 = pattern2.matcher(line);
                    if (matcher2.find()) break;
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Splits on ? and returns an empty map unless there is exactly one ?. Each &-separated pair
     * needs exactly one =, so "a=" keeps an empty value while "a" and "a=b=c" are dropped. Values
     * are URL-decoded, with + becoming a space, but keys are not, and a repeated key keeps its
     * last value.
     */
    private static Map<String, String> parseQuery(String str) {
        Map<String, String> map = new HashMap<String, String>();
        String[] split1 = str.split("\\?");
        if (split1.length != 2) return map;
        String[] split2 = split1[1].split("&");
        for (String s : split2) {
            String[] elements = s.split("=", -1);
            if (elements.length == 2) {
                map.put(elements[0], URLDecoder.decode(elements[1]));
            }
        }
        return map;
    }
}
