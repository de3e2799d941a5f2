/*
 * Stand-in for the Twitter API and the app maker's hosts (test code, not part of the app):
 * one HTTP request to the stand-in server, with its parameters (query string, form body,
 * multipart parts, JSON body) and the OAuth token of its Authorization header, plus the helpers
 * that write answers.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps one exchange of the JDK HTTP server: the constructor takes the Host header (port cut,
 * lower-cased, "localhost" if absent), puts query and form values into params, multipart file
 * parts into files, a JSON body into jsonBody and quoted OAuth header values into oauth; each send
 * helper writes one answer and closes the exchange.
 */
final class Req {

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	final HttpExchange ex;
	/** Host name without port, lower case. */
	final String host;
	final String method;
	final String path;
	final Map<String, String> params = new HashMap<>();
	/** Multipart file parts by field name. */
	final Map<String, byte[]> files = new HashMap<>();
	/** The body when it is application/json. */
	String jsonBody;
	/** oauth_* values of the Authorization header. */
	final Map<String, String> oauth = new HashMap<>();

	Req(HttpExchange ex) throws IOException {
		this.ex = ex;
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null) {
			h = "localhost";
		}
		int colon = h.indexOf(':');
		host = (colon >= 0 ? h.substring(0, colon) : h).toLowerCase();
		method = ex.getRequestMethod();
		path = ex.getRequestURI().getRawPath();
		parseForm(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
		} else if (type != null && type.startsWith("application/json")) {
			jsonBody = new String(body, StandardCharsets.UTF_8);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(auth);
			while (m.find()) {
				oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
	}

	String param(String name) {
		return params.get(name);
	}

	long longParam(String name, long def) {
		String v = params.get(name);
		if (v == null || v.isEmpty()) {
			return def;
		}
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private void parseForm(String raw) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Splits a multipart/form-data body; parts with a filename go to files, the others to params. */
	private void parseMultipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			// A boundary followed by "--" closes the body, so parsing stops; a truncated body also
			// stops it, keeping earlier parts.
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			start += 2; // CRLF after the boundary
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, headerEnd);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4;
			int dataEnd = next - 2; // CRLF before the next boundary
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				if (headers.contains("filename=")) {
					files.put(name.group(1), data);
				} else {
					params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	void send(int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	void sendText(int status, String contentType, String text) throws IOException {
		send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	void sendJson(int status, Object json) throws IOException {
		sendText(status, "application/json;charset=utf-8", json.toString());
	}

	/** Twitter's error answer: {"errors":[{"code":..,"message":..}]}. */
	void sendError(int status, int code, String message) throws IOException {
		sendText(status, "application/json;charset=utf-8",
				"{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message.replace("\"", "\\\"") + "\"}]}");
	}

	void redirect(int status, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		sendText(status, "text/html;charset=utf-8", "<html><body><a href=\"" + location + "\">" + location + "</a></body></html>");
	}
}
