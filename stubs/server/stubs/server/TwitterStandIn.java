/*
 * Stand-in for the Twitter API and the app maker's hosts (test code, not part of the app): what
 * tests and the app's start call. startOnce() starts the stand-in server in this JVM unless one
 * already answers (started by another class loader, e.g. another Robolectric sandbox, or by
 * main() in another process); reset(), postAs(), crashReports(), limitRate() and addFollowers()
 * talk to the running server over its controls at http://localhost/standin/, so they work from
 * any class loader. main() runs the server alone.
 *
 * The JVM needs the setting that sends the stood-in host names here:
 *   -Djdk.net.hosts.file=stubs/data/hosts
 *   -Djavax.net.ssl.trustStore=stubs/data/standin-truststore.p12 -Djavax.net.ssl.trustStorePassword=standin
 */
package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import twitter4j.JSONArray;

public final class TwitterStandIn {

	private TwitterStandIn() {
	}

	/** Starts the stand-in server once per JVM (any number of calls, from any class loader). */
	public static synchronized void startOnce() {
		if (isRunning()) {
			return;
		}
		try {
			StandInServer.start();
		} catch (BindException e) {
			// Another class loader or process may have bound the ports meanwhile.
			if (!isRunning()) {
				throw new IllegalStateException("ports 80/443 are taken by something else", e);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Back to the seed state: posted tweets, follows, lists, uploads, crash reports gone; streams closed. */
	public static void reset() {
		call("POST", "reset", "");
	}

	/** Posts a tweet as the given seed user (it reaches home timelines and open user streams); returns its id. */
	public static long postAs(String screenName, String text) {
		return Long.parseLong(call("POST", "post", "screen_name=" + enc(screenName) + "&text=" + enc(text)));
	}

	/** The "report" fields posted to http://crash-report.example/report since the last reset. */
	public static List<String> crashReports() {
		JSONArray a = new JSONArray(call("GET", "crash-reports", null));
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getString(i));
		}
		return out;
	}

	/** Makes an endpoint such as "statuses/home_timeline" answer "Rate limit exceeded" (88) until reset. */
	public static void limitRate(String endpoint) {
		call("POST", "limit", "endpoint=" + enc(endpoint));
	}

	/** Adds count new users (fan1, fan2 ...) who follow the given seed user, until reset. */
	public static void addFollowers(String screenName, int count) {
		call("POST", "followers", "screen_name=" + enc(screenName) + "&count=" + count);
	}

	/** Runs the stand-in alone until the process is stopped. */
	public static void main(String[] args) throws Exception {
		startOnce();
		System.out.println("Twitter API / app host stand-in listening on " + StandInServer.address().getHostAddress()
				+ " ports 80 and 443 (stop with Ctrl-C)");
		Thread.currentThread().join();
	}

	private static boolean isRunning() {
		try {
			return call("GET", "ping", null).equals("stand-in");
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String call(String method, String control, String form) {
		try {
			URL url = new URL("http://" + StandInServer.address().getHostAddress() + "/standin/" + control);
			HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
			c.setRequestMethod(method);
			c.setConnectTimeout(2000);
			c.setReadTimeout(10000);
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			if (c.getResponseCode() != 200) {
				throw new IllegalStateException("stand-in control " + control + ": HTTP " + c.getResponseCode());
			}
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server not reachable", e);
		}
	}
}
