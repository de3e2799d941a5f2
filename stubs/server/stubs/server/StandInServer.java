/*
 * Stand-in for the Twitter API and the app maker's hosts (test code, not part of the app): the
 * HTTP (port 80) and HTTPS (port 443, certificate stubs/data/standin-server.p12 naming every
 * stood-in host) listeners on the loopback address, sending each request by its Host header to
 * TwitterApi, AppHosts or the test controls under http://localhost/standin/.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import twitter4j.JSONArray;

final class StandInServer {

	static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

	TwitterState state = TwitterState.load();
	final List<String> crashReports = new ArrayList<>();
	private final TwitterApi api = new TwitterApi(this);
	private final AppHosts hosts = new AppHosts(this);
	private HttpServer http;
	private HttpsServer https;

	/**
	 * The loopback address that "localhost" names in the hosts file, so that runs with their own
	 * hosts file (127.0.0.2, ...) each get their own stand-in.
	 */
	static InetAddress address() {
		try {
			return InetAddress.getByName("localhost");
		} catch (IOException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	/** Binds ports 80 and 443 on the loopback address and starts serving. */
	static StandInServer start() throws IOException {
		StandInServer s = new StandInServer();
		InetAddress loopback = address();
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		s.http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
		try {
			s.https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		} catch (IOException e) {
			s.http.stop(0);
			throw e;
		}
		s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		s.http.createContext("/", s::handle);
		s.https.createContext("/", s::handle);
		s.http.setExecutor(pool);
		s.https.setExecutor(pool);
		s.http.start();
		s.https.start();
		return s;
	}

	private static SSLContext sslContext() throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(TwitterState.resource("standin-server.p12")), KEYSTORE_PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEYSTORE_PASSWORD);
			// The first TLS provider: under Robolectric that is Conscrypt, and the JDK's own one
			// then fails to start up on the server side.
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** Back to the seed state: drops everything posted, uploaded and reported, ends held streams. */
	synchronized void reset() {
		state = TwitterState.load();
		crashReports.clear();
		api.reset();
	}

	private void handle(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			if (r.path.startsWith("/standin/") && (r.host.equals("localhost") || r.host.equals(
					address().getHostAddress()))) {
				control(r);
			} else if (!hosts.handle(r)) {
				api.handle(r);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
				byte[] body = "{\"errors\":[{\"code\":131,\"message\":\"Internal error\"}]}".getBytes();
				ex.sendResponseHeaders(500, body.length);
				ex.getResponseBody().write(body);
			} catch (IOException ignored) {
				// the answer had already started
			}
			ex.close();
		}
	}

	/**
	 * Test controls: ping, reset, post (a tweet as screen_name), crash-reports, limit (an endpoint),
	 * followers (count new users following screen_name).
	 */
	private void control(Req r) throws IOException {
		switch (r.path) {
		case "/standin/ping":
			r.sendText(200, "text/plain", "stand-in");
			return;
		case "/standin/reset":
			reset();
			r.sendText(200, "text/plain", "reset");
			return;
		case "/standin/post":
			r.sendText(200, "text/plain", String.valueOf(api.postAs(r.param("screen_name"), r.param("text"))));
			return;
		case "/standin/crash-reports":
			synchronized (this) {
				r.sendJson(200, new JSONArray(crashReports));
			}
			return;
		case "/standin/limit":
			synchronized (this) {
				api.limited.add(r.param("endpoint"));
			}
			r.sendText(200, "text/plain", "limited");
			return;
		case "/standin/followers":
			synchronized (this) {
				state.addFollowers(r.param("screen_name"), Integer.parseInt(r.param("count")));
			}
			r.sendText(200, "text/plain", "added");
			return;
		default:
			r.sendText(404, "text/plain", "no such control");
		}
	}
}
