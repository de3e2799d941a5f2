/*
 * Stand-in for the Twitter API (test code, not part of the app): the REST API v1.1 endpoints,
 * the OAuth 1.0a sign-in and the user stream, as twitter4j 4.0.7 calls them for the methods
 * this app uses (see TwitterImpl / OAuthAuthorization / TwitterStreamImpl). Any consumer key and
 * signature is accepted; an access token "<user id>-<anything>" acts as that user.
 */
package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

import stubs.server.TwitterState.Dm;
import stubs.server.TwitterState.Tweet;
import stubs.server.TwitterState.UList;
import stubs.server.TwitterState.User;

/**
 * Answers the Twitter REST, OAuth and user stream requests that twitter4j sends, using the state
 * held by the server. handle serves each request under the server lock: it checks the token and,
 * for GET, a per-user, per-endpoint counter, then api serves the endpoint. Writes reach open
 * streams through publish and event, which fill each Stream's queue, and holdStream drains that
 * queue to the client line by line. reset clears tokens, counters and forced limits, and wakes and
 * ends every held stream.
 */
final class TwitterApi {

	private static final String APP_SOURCE = "<a href=\"http://app.example/\" rel=\"nofollow\">Jigtwi for Android</a>";
	private static final Pattern PATH_ID = Pattern.compile("^(.*)/(\\d+)$");
	/** Requests per 15 minutes, as Twitter documents them for user tokens; others get 180. */
	private static final Map<String, Integer> LIMITS = new HashMap<>();

	static {
		String[] limits = {"statuses/home_timeline=15", "statuses/mentions_timeline=75", "statuses/user_timeline=900",
				"statuses/retweets_of_me=75", "statuses/show=900", "statuses/retweets=75", "favorites/list=75",
				"direct_messages/events/list=15", "friends/ids=15", "followers/ids=15", "users/lookup=900",
				"users/show=900", "users/search=900", "lists/list=15", "lists/statuses=900", "lists/members=900",
				"trends/place=75", "help/configuration=15", "account/verify_credentials=75", "search/tweets=180"};
		for (String l : limits) {
			LIMITS.put(l.substring(0, l.indexOf('=')), Integer.parseInt(l.substring(l.indexOf('=') + 1)));
		}
	}

	/** One held user stream connection. */
	static final class Stream {
		final long userId;
		final boolean withFollowings;
		final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		volatile boolean closed;

		Stream(long userId, boolean withFollowings) {
			this.userId = userId;
			this.withFollowings = withFollowings;
		}
	}

	private final StandInServer srv;
	final List<Stream> streams = new CopyOnWriteArrayList<>();
	/** request token -> {secret, callback, verifier, approved user id}. */
	final Map<String, String[]> requestTokens = new HashMap<>();
	/** viewer:endpoint -> {remaining, reset epoch second}. */
	final Map<String, long[]> rate = new HashMap<>();
	/** Endpoints a test has made answer "rate limited". */
	final java.util.Set<String> limited = new java.util.HashSet<>();

	TwitterApi(StandInServer srv) {
		this.srv = srv;
	}

	private TwitterState s() {
		return srv.state;
	}

	/** Clears what is kept besides the seed state and ends the held streams. */
	void reset() {
		requestTokens.clear();
		rate.clear();
		limited.clear();
		for (Stream st : streams) {
			st.closed = true;
			st.queue.add("");
		}
	}

	void handle(Req r) throws IOException {
		// Twitter has shut down the userstream.twitter.com host, so the public service no longer
		// answers this request. Here the connection is held open and fed from the stream's queue.
		if (r.host.equals("userstream.twitter.com") && r.path.equals("/1.1/user.json")) {
			holdStream(r);
			return;
		}
		synchronized (srv) {
			if (r.path.startsWith("/oauth/")) {
				oauth(r);
				return;
			}
			if (!r.host.equals("api.twitter.com") || !r.path.startsWith("/1.1/") || !r.path.endsWith(".json")) {
				r.sendError(404, 34, "Sorry, that page does not exist.");
				return;
			}
			String ep = r.path.substring(5, r.path.length() - 5);
			long pathId = -1;
			Matcher m = PATH_ID.matcher(ep);
			if (m.matches()) {
				ep = m.group(1);
				pathId = Long.parseLong(m.group(2));
			}
			User me = viewer(r);
			if (me == null) {
				r.sendError(401, 89, "Invalid or expired token.");
				return;
			}
			if (r.method.equals("GET") && !rateLimit(r, me.id, ep)) {
				return;
			}
			api(r, ep, pathId, me);
		}
	}

	private User viewer(Req r) {
		String token = r.oauth.get("oauth_token");
		if (token == null || token.indexOf('-') <= 0) {
			return null;
		}
		try {
			return s().users.get(Long.parseLong(token.substring(0, token.indexOf('-'))));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private boolean rateLimit(Req r, long viewer, String ep) throws IOException {
		int limit = LIMITS.getOrDefault(ep, 180);
		long now = System.currentTimeMillis() / 1000;
		long[] c = rate.get(viewer + ":" + ep);
		if (c == null || now >= c[1]) {
			c = new long[] {limit, now + 900};
			rate.put(viewer + ":" + ep, c);
		}
		// An endpoint in limited answers 429 here however few calls were made. Twitter's remaining
		// count drops only with the calls themselves.
		if (limited.contains(ep)) {
			c[0] = 0;
		}
		boolean ok = c[0] > 0;
		if (ok) {
			c[0]--;
		}
		r.ex.getResponseHeaders().set("x-rate-limit-limit", String.valueOf(limit));
		r.ex.getResponseHeaders().set("x-rate-limit-remaining", String.valueOf(c[0]));
		r.ex.getResponseHeaders().set("x-rate-limit-reset", String.valueOf(c[1]));
		if (!ok) {
			r.sendError(429, 88, "Rate limit exceeded");
		}
		return ok;
	}

	// ---- OAuth ----

	private void oauth(Req r) throws IOException {
		switch (r.path) {
		case "/oauth/request_token": {
			if (r.oauth.get("oauth_consumer_key") == null) {
				r.sendError(401, 32, "Could not authenticate you.");
				return;
			}
			String token = "rt-" + UUID.randomUUID().toString().replace("-", "");
			String secret = UUID.randomUUID().toString().replace("-", "");
			String callback = r.param("oauth_callback") != null ? r.param("oauth_callback") : r.oauth.get("oauth_callback");
			requestTokens.put(token, new String[] {secret, callback, null, null});
			r.sendText(200, "text/html;charset=utf-8",
					"oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
			return;
		}
		case "/oauth/authorize":
		case "/oauth/authenticate": {
			String[] t = requestTokens.get(r.param("oauth_token"));
			if (t == null) {
				r.sendText(401, "text/html;charset=utf-8",
						"<html><head><title>Twitter / Error</title></head><body>Invalid request token.</body></html>");
				return;
			}
			// The seed user is approved, or the one the URL names with screen_name=.
			User u = r.param("screen_name") != null ? s().byName(r.param("screen_name")) : s().users.get(s().meId);
			if (u == null) {
				r.sendText(404, "text/html;charset=utf-8", "<html><body>No such user.</body></html>");
				return;
			}
			// Twitter shows a sign-in and approval page at this step, and the user must submit it.
			// Here this GET approves the chosen user at once and issues the verifier.
			t[2] = String.valueOf(100000 + (int) (Math.random() * 900000));
			t[3] = String.valueOf(u.id);
			if (t[1] == null || t[1].equals("oob")) {
				r.sendText(200, "text/html;charset=utf-8", "<html><head><title>Twitter / Authorize</title></head><body>PIN: <code>"
						+ t[2] + "</code></body></html>");
			} else {
				r.redirect(302, t[1] + (t[1].contains("?") ? "&" : "?") + "oauth_token=" + r.param("oauth_token")
						+ "&oauth_verifier=" + t[2]);
			}
			return;
		}
		case "/oauth/access_token": {
			String token = r.oauth.get("oauth_token");
			String[] t = token == null ? null : requestTokens.get(token);
			String verifier = r.param("oauth_verifier") != null ? r.param("oauth_verifier") : r.oauth.get("oauth_verifier");
			if (t == null || t[2] == null || !t[2].equals(verifier)) {
				r.sendText(401, "text/plain;charset=utf-8", "Invalid request token.");
				return;
			}
			requestTokens.remove(token);
			User u = s().users.get(Long.parseLong(t[3]));
			r.sendText(200, "text/html;charset=utf-8", "oauth_token=" + u.id + "-" + UUID.randomUUID().toString().replace("-", "")
					+ "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", "")
					+ "&user_id=" + u.id + "&screen_name=" + u.screenName);
			return;
		}
		default:
			r.sendError(404, 34, "Sorry, that page does not exist.");
		}
	}

	// ---- REST ----

	private void api(Req r, String ep, long pathId, User me) throws IOException {
		TwitterState s = s();
		long now = System.currentTimeMillis();
		switch (ep) {
		case "account/verify_credentials":
			r.sendJson(200, s.userJson(me, me.id, true));
			return;
		case "statuses/home_timeline": {
			List<Tweet> out = new ArrayList<>();
			for (Tweet t : s.tweets.values()) {
				if ((t.userId == me.id || s.follows(me.id, t.userId)) && !s.blocks(me.id, t.userId)) {
					out.add(t);
				}
			}
			sendStatuses(r, page(r, out, 20, 200), me);
			return;
		}
		case "statuses/mentions_timeline": {
			List<Tweet> out = new ArrayList<>();
			for (Tweet t : s.tweets.values()) {
				if (t.retweetOf < 0 && mentions(t.text, me) && visible(me, s.users.get(t.userId))) {
					out.add(t);
				}
			}
			sendStatuses(r, page(r, out, 20, 200), me);
			return;
		}
		case "statuses/user_timeline":
		case "favorites/list": {
			User u = userParam(r, me);
			if (u == null) {
				r.sendError(404, 34, "Sorry, that page does not exist.");
				return;
			}
			if (s.blocks(u.id, me.id)) {
				r.sendError(401, 136, "You have been blocked from viewing this user's tweets.");
				return;
			}
			if (!s.canRead(me.id, u)) {
				r.sendError(401, 179, "Sorry, you are not authorized to see this status. Not authorized.");
				return;
			}
			List<Tweet> out = new ArrayList<>();
			for (Tweet t : s.tweets.values()) {
				if (ep.equals("favorites/list") ? t.favoritedBy.contains(u.id) && visible(me, s.users.get(t.userId))
						: t.userId == u.id) {
					out.add(t);
				}
			}
			sendStatuses(r, page(r, out, 20, 200), me);
			return;
		}
		case "statuses/retweets_of_me": {
			List<Tweet> out = new ArrayList<>();
			for (Tweet t : s.tweets.values()) {
				if (t.userId == me.id && t.retweetOf < 0 && s.retweetCount(t) > 0) {
					out.add(t);
				}
			}
			sendStatuses(r, page(r, out, 20, 100), me);
			return;
		}
		case "statuses/show":
		case "statuses/retweets": {
			Tweet t = readableTweet(r, pathId, me);
			if (t == null) {
				return;
			}
			if (ep.equals("statuses/show")) {
				r.sendJson(200, s.statusJson(t, me.id, true));
				return;
			}
			List<Tweet> out = new ArrayList<>();
			for (Tweet rt : s.tweets.values()) {
				if (rt.retweetOf == s.original(t).id) {
					out.add(rt);
				}
			}
			sendStatuses(r, out.subList(0, Math.min(out.size(), (int) r.longParam("count", 100))), me);
			return;
		}
		case "statuses/update":
		case "statuses/update_with_media":
			update(r, me, r.files.containsKey("media[]") ? r.files.get("media[]") : r.files.get("media"));
			return;
		case "statuses/destroy": {
			Tweet t = s.tweets.get(pathId);
			if (t == null) {
				r.sendError(404, 144, "No status found with that ID.");
				return;
			}
			if (t.userId != me.id) {
				r.sendError(403, 183, "You may not delete another user's status.");
				return;
			}
			JSONObject json = s.statusJson(t, me.id, true);
			List<Tweet> gone = new ArrayList<>();
			gone.add(t);
			for (Tweet rt : s.tweets.values()) {
				if (rt.retweetOf == t.id) {
					gone.add(rt);
				}
			}
			for (Tweet g : gone) {
				s.tweets.remove(g.id);
				JSONObject notice = new JSONObject().put("delete", new JSONObject().put("status", new JSONObject()
						.put("id", g.id).put("id_str", String.valueOf(g.id)).put("user_id", g.userId)
						.put("user_id_str", String.valueOf(g.userId))));
				for (Stream st : streams) {
					st.queue.add(notice.toString());
				}
			}
			r.sendJson(200, json);
			return;
		}
		case "statuses/retweet": {
			Tweet t = readableTweet(r, pathId, me);
			if (t == null) {
				return;
			}
			Tweet o = s.original(t);
			if (s.users.get(o.userId).isProtected) {
				r.sendError(403, 328, "Retweet is not permissible for this status.");
				return;
			}
			if (s.retweetBy(me.id, o) != null) {
				r.sendError(403, 327, "You have already retweeted this Tweet.");
				return;
			}
			Tweet rt = s.newTweet(me.id, null, now);
			rt.retweetOf = o.id;
			rt.source = APP_SOURCE;
			publish(rt);
			r.sendJson(200, s.statusJson(rt, me.id, true));
			return;
		}
		case "favorites/create":
		case "favorites/destroy": {
			Tweet t = readableTweet(r, r.longParam("id", -1), me);
			if (t == null) {
				return;
			}
			Tweet o = s.original(t);
			boolean create = ep.equals("favorites/create");
			if (create && o.favoritedBy.contains(me.id)) {
				r.sendError(403, 139, "You have already favorited this status.");
				return;
			}
			if (!create && !o.favoritedBy.contains(me.id)) {
				r.sendError(404, 144, "No status found with that ID.");
				return;
			}
			if (create) {
				o.favoritedBy.add(me.id);
			} else {
				o.favoritedBy.remove(me.id);
			}
			event(create ? "favorite" : "unfavorite", me, s.users.get(o.userId), o);
			r.sendJson(200, s.statusJson(t, me.id, true));
			return;
		}
		case "direct_messages":
		case "direct_messages/sent": {
			// The pre-2018 lists twitter4j 4.0.7 reads with getDirectMessages(Paging) and
			// getSentDirectMessages(Paging): received or sent, newest first, since_id/max_id/count paging.
			boolean sent = ep.equals("direct_messages/sent");
			long since = r.longParam("since_id", -1);
			long max = r.longParam("max_id", -1);
			int count = (int) Math.max(1, Math.min(200, r.longParam("count", 20)));
			JSONArray out = new JSONArray();
			for (int i = s.dms.size() - 1; i >= 0 && out.length() < count; i--) {
				Dm d = s.dms.get(i);
				if ((sent ? d.senderId : d.recipientId) == me.id && (since < 0 || d.id > since) && (max < 0 || d.id <= max)) {
					out.put(s.dmStreamJson(d, me.id));
				}
			}
			r.sendJson(200, out);
			return;
		}
		case "direct_messages/events/list": {
			List<Dm> mine = new ArrayList<>();
			for (int i = s.dms.size() - 1; i >= 0; i--) {
				Dm d = s.dms.get(i);
				if (d.senderId == me.id || d.recipientId == me.id) {
					mine.add(d);
				}
			}
			int start = (int) Math.max(0, r.longParam("cursor", 0));
			int end = (int) Math.min(mine.size(), start + Math.min(50, Math.max(1, r.longParam("count", 20))));
			JSONArray events = new JSONArray();
			for (Dm d : mine.subList(Math.min(start, end), end)) {
				events.put(s.dmEventJson(d));
			}
			JSONObject json = new JSONObject().put("events", events);
			if (end < mine.size()) {
				json.put("next_cursor", String.valueOf(end));
			}
			r.sendJson(200, json);
			return;
		}
		case "direct_messages/events/new": {
			JSONObject mc = new JSONObject(r.jsonBody == null ? "{}" : r.jsonBody).optJSONObject("event");
			mc = mc == null ? null : mc.optJSONObject("message_create");
			User to = mc == null ? null : s.users.get(mc.getJSONObject("target").optLong("recipient_id", -1));
			String text = mc == null ? "" : mc.getJSONObject("message_data").optString("text", "");
			if (to == null) {
				r.sendError(404, 50, "User not found.");
				return;
			}
			if (text.trim().isEmpty()) {
				r.sendError(400, 214, "event.message_create.message_data.text: missing");
				return;
			}
			// Twitter also delivers a message when the recipient accepts messages from anyone.
			// Here the recipient must follow the sender in every case.
			if (!s.follows(to.id, me.id) || s.blocks(to.id, me.id) || s.blocks(me.id, to.id)) {
				r.sendError(403, 150, "You cannot send messages to users who are not following you.");
				return;
			}
			Dm d = s.newDm(me.id, to.id, text, now);
			for (Stream st : streams) {
				if (st.userId == me.id || st.userId == to.id) {
					st.queue.add(new JSONObject().put("direct_message", s.dmStreamJson(d, st.userId)).toString());
				}
			}
			r.sendJson(200, new JSONObject().put("event", s.dmEventJson(d)));
			return;
		}
		case "direct_messages/events/destroy": {
			long id = r.longParam("id", -1);
			Dm found = null;
			for (Dm d : s.dms) {
				if (d.id == id && (d.senderId == me.id || d.recipientId == me.id)) {
					found = d;
				}
			}
			if (found == null) {
				r.sendError(404, 34, "Sorry, that page does not exist.");
				return;
			}
			s.dms.remove(found);
			for (Stream st : streams) {
				if (st.userId == found.senderId || st.userId == found.recipientId) {
					st.queue.add(new JSONObject().put("delete", new JSONObject().put("direct_message",
							new JSONObject().put("id", found.id).put("user_id", st.userId))).toString());
				}
			}
			r.send(204, null, null);
			return;
		}
		case "users/show": {
			User u = userParam(r, null);
			if (u == null) {
				r.sendError(404, 50, "User not found.");
				return;
			}
			r.sendJson(200, s.userJson(u, me.id, true));
			return;
		}
		case "users/lookup": {
			JSONArray out = new JSONArray();
			String ids = r.param("user_id");
			String names = r.param("screen_name");
			for (String key : (ids != null ? ids : names != null ? names : "").split(",")) {
				User u = ids != null ? s.users.get(parseLong(key)) : s.byName(key.trim());
				if (u != null) {
					out.put(s.userJson(u, me.id, true));
				}
			}
			if (out.length() == 0) {
				r.sendError(404, 17, "No user matches for specified terms.");
				return;
			}
			r.sendJson(200, out);
			return;
		}
		case "users/search": {
			String q = r.param("q") == null ? "" : r.param("q").toLowerCase().replace("@", "");
			List<User> found = new ArrayList<>();
			for (User u : s.users.values()) {
				if (!q.isEmpty() && (u.screenName.toLowerCase().contains(q) || u.name.toLowerCase().contains(q)
						|| u.description.toLowerCase().contains(q))) {
					found.add(u);
				}
			}
			int per = (int) Math.max(1, Math.min(20, r.longParam("count", r.longParam("per_page", 20))));
			int start = (int) (Math.max(1, r.longParam("page", 1)) - 1) * per;
			JSONArray out = new JSONArray();
			for (int i = start; i < Math.min(found.size(), start + per); i++) {
				out.put(s.userJson(found.get(i), me.id, true));
			}
			r.sendJson(200, out);
			return;
		}
		case "friendships/show": {
			User a = r.param("source_id") != null ? s.users.get(r.longParam("source_id", -1)) : s.byName(r.param("source_screen_name"));
			User b = r.param("target_id") != null ? s.users.get(r.longParam("target_id", -1)) : s.byName(r.param("target_screen_name"));
			if (a == null || b == null) {
				r.sendError(404, 50, "User not found.");
				return;
			}
			// muting and notifications_enabled are always false here, and want_retweets is always
			// true. Twitter reports the source user's actual settings for these fields.
			JSONObject source = new JSONObject().put("id", a.id).put("id_str", String.valueOf(a.id)).put("screen_name", a.screenName)
					.put("following", s.follows(a.id, b.id)).put("followed_by", s.follows(b.id, a.id))
					.put("blocking", s.blocks(a.id, b.id)).put("muting", false).put("can_dm", s.follows(b.id, a.id))
					.put("notifications_enabled", false).put("want_retweets", true)
					.put("following_requested", s.pending.getOrDefault(a.id, new java.util.HashSet<>()).contains(b.id));
			JSONObject target = new JSONObject().put("id", b.id).put("id_str", String.valueOf(b.id)).put("screen_name", b.screenName)
					.put("following", s.follows(b.id, a.id)).put("followed_by", s.follows(a.id, b.id));
			r.sendJson(200, new JSONObject().put("relationship", new JSONObject().put("source", source).put("target", target)));
			return;
		}
		case "friendships/create":
		case "friendships/destroy":
		case "blocks/create":
		case "blocks/destroy": {
			User u = userParam(r, null);
			if (u == null) {
				r.sendError(404, 50, "User not found.");
				return;
			}
			if (ep.equals("friendships/create")) {
				if (u.id == me.id) {
					r.sendError(403, 158, "You can't follow yourself.");
					return;
				}
				if (s.blocks(u.id, me.id)) {
					r.sendError(403, 162, "You have been blocked from following this account at the request of the user.");
					return;
				}
				if (u.isProtected && !s.follows(me.id, u.id)) {
					if (s.pending.getOrDefault(me.id, new java.util.HashSet<>()).contains(u.id)) {
						r.sendError(403, 160, "You've already requested to follow " + u.screenName + ".");
						return;
					}
					s.pending.computeIfAbsent(me.id, k -> new java.util.HashSet<>()).add(u.id);
				} else if (!s.follows(me.id, u.id)) {
					s.follow(me.id, u.id);
					event("follow", me, u, null);
				}
			} else if (ep.equals("friendships/destroy")) {
				boolean was = s.follows(me.id, u.id);
				s.unfollow(me.id, u.id);
				if (was) {
					event("unfollow", me, u, null);
				}
			} else if (ep.equals("blocks/create")) {
				s.block(me.id, u.id);
				event("block", me, u, null);
			} else {
				s.blocking.getOrDefault(me.id, new java.util.HashSet<>()).remove(u.id);
				event("unblock", me, u, null);
			}
			r.sendJson(200, s.userJson(u, me.id, false));
			return;
		}
		case "friends/ids":
		case "followers/ids": {
			User u = userParam(r, me);
			if (u == null) {
				r.sendError(404, 50, "User not found.");
				return;
			}
			if (!s.canRead(me.id, u)) {
				r.sendError(401, 179, "Sorry, you are not authorized to see this status. Not authorized.");
				return;
			}
			List<Long> ids = ep.equals("friends/ids") ? s.friendsOf(u.id) : s.followersOf(u.id);
			JSONArray out = new JSONArray();
			JSONObject json = cursorPage(r, ids.size(), 5000, (i) -> out.put(ids.get(i)));
			r.sendJson(200, json.put("ids", out));
			return;
		}
		case "lists/list": {
			User u = userParam(r, me);
			if (u == null) {
				r.sendError(404, 34, "Sorry, that page does not exist.");
				return;
			}
			// Subscribed lists first, then owned ones (reverse=true swaps the two), newest first.
			List<UList> all = new ArrayList<>(s.lists.values());
			java.util.Collections.reverse(all);
			List<UList> owned = new ArrayList<>();
			List<UList> subscribed = new ArrayList<>();
			for (UList l : all) {
				if (l.ownerId == u.id && (l.isPublic || l.ownerId == me.id)) {
					owned.add(l);
				} else if (l.subscribers.contains(u.id) && (l.isPublic || l.ownerId == me.id)) {
					subscribed.add(l);
				}
			}
			boolean reverse = "true".equals(r.param("reverse"));
			JSONArray out = new JSONArray();
			for (UList l : reverse ? owned : subscribed) {
				out.put(s.listJson(l, me.id));
			}
			for (UList l : reverse ? subscribed : owned) {
				out.put(s.listJson(l, me.id));
			}
			r.sendJson(200, out);
			return;
		}
		case "lists/statuses":
		case "lists/members": {
			UList l = s.lists.get(r.longParam("list_id", -1));
			if (l == null || (!l.isPublic && l.ownerId != me.id)) {
				r.sendError(404, 34, "Sorry, that page does not exist.");
				return;
			}
			if (ep.equals("lists/members")) {
				List<Long> members = new ArrayList<>(l.members);
				java.util.Collections.reverse(members);
				JSONArray out = new JSONArray();
				JSONObject json = cursorPage(r, members.size(), 20,
						(i) -> out.put(s.userJson(s.users.get(members.get(i)), me.id, !"true".equals(r.param("skip_status")))));
				r.sendJson(200, json.put("users", out));
				return;
			}
			List<Tweet> out = new ArrayList<>();
			for (Tweet t : s.tweets.values()) {
				if (l.members.contains(t.userId) && visible(me, s.users.get(t.userId))) {
					out.add(t);
				}
			}
			sendStatuses(r, page(r, out, 20, 200), me);
			return;
		}
		case "lists/create": {
			String name = r.param("name");
			if (name == null || name.trim().isEmpty()) {
				r.sendError(403, 38, "name parameter is missing.");
				return;
			}
			if (listNameError(name.trim()) != null) {
				r.sendError(403, 0, listNameError(name.trim()));
				return;
			}
			UList l = s.newList(me.id, name.trim());
			l.isPublic = !"private".equals(r.param("mode"));
			l.description = r.param("description") == null ? "" : r.param("description");
			r.sendJson(200, s.listJson(l, me.id));
			return;
		}
		case "lists/update":
		case "lists/destroy":
		case "lists/members/create":
		case "lists/members/destroy": {
			UList l = s.lists.get(r.longParam("list_id", -1));
			if (l == null || (!l.isPublic && l.ownerId != me.id)) {
				r.sendError(404, 34, "Sorry, that page does not exist.");
				return;
			}
			if (l.ownerId != me.id) {
				r.sendError(403, 220, "Your credentials do not allow access to this resource.");
				return;
			}
			if (ep.equals("lists/update")) {
				if (r.param("name") != null && listNameError(r.param("name").trim()) != null) {
					r.sendError(403, 0, listNameError(r.param("name").trim()));
					return;
				}
				if (r.param("name") != null && !r.param("name").trim().isEmpty()) {
					l.name = r.param("name").trim();
				}
				if (r.param("mode") != null) {
					l.isPublic = !"private".equals(r.param("mode"));
				}
				if (r.param("description") != null) {
					l.description = r.param("description");
				}
			} else if (ep.equals("lists/destroy")) {
				s.lists.remove(l.id);
			} else {
				User u = userParam(r, null);
				if (u == null) {
					r.sendError(404, 50, "User not found.");
					return;
				}
				if (ep.equals("lists/members/create") && !l.members.contains(u.id)) {
					l.members.add(u.id);
				} else if (ep.equals("lists/members/destroy")) {
					l.members.remove(u.id);
				}
			}
			r.sendJson(200, s.listJson(l, me.id));
			return;
		}
		case "search/tweets":
			search(r, me);
			return;
		case "trends/place":
			trends(r, me);
			return;
		case "help/configuration":
			r.sendText(200, "application/json;charset=utf-8", "{\"characters_reserved_per_media\":24,\"dm_text_character_limit\":10000,"
					+ "\"max_media_per_upload\":1,\"non_username_paths\":[\"about\",\"account\",\"i\",\"lists\",\"login\",\"logout\","
					+ "\"search\",\"settings\",\"signup\",\"tos\",\"privacy\"],\"photo_size_limit\":3145728,\"photo_sizes\":{"
					+ "\"thumb\":{\"w\":150,\"h\":150,\"resize\":\"crop\"},\"small\":{\"w\":340,\"h\":480,\"resize\":\"fit\"},"
					+ "\"medium\":{\"w\":600,\"h\":1200,\"resize\":\"fit\"},\"large\":{\"w\":1024,\"h\":2048,\"resize\":\"fit\"}},"
					+ "\"short_url_length\":23,\"short_url_length_https\":23}");
			return;
		case "account/update_profile": {
			String[][] fields = {{"name", "50"}, {"url", "100"}, {"location", "30"}, {"description", "160"}};
			for (String[] f : fields) {
				String v = r.param(f[0]);
				if (v != null && v.codePointCount(0, v.length()) > Integer.parseInt(f[1])) {
					r.sendError(403, 120, "Account update failed: " + f[0] + " is too long (maximum is " + f[1] + " characters).");
					return;
				}
			}
			if (r.param("name") != null) {
				me.name = r.param("name");
			}
			if (r.param("url") != null) {
				me.url = r.param("url");
			}
			if (r.param("location") != null) {
				me.location = r.param("location");
			}
			if (r.param("description") != null) {
				me.description = r.param("description");
			}
			r.sendJson(200, s.userJson(me, me.id, true));
			return;
		}
		case "account/update_profile_image":
		case "account/update_profile_background_image": {
			byte[] image = r.files.get("image");
			if (image == null || image.length == 0) {
				r.sendError(400, 38, "image parameter is missing.");
				return;
			}
			String name = "up" + (s.images.size() + 1);
			if (ep.equals("account/update_profile_image")) {
				s.images.put("/profile_images/" + me.id + "/" + name + ".png", image);
				me.imageUrl = "http://pbs.twimg.com/profile_images/" + me.id + "/" + name + "_normal.png";
			} else {
				s.images.put("/profile_background_images/" + me.id + "/" + name + ".png", image);
				me.backgroundUrl = "http://pbs.twimg.com/profile_background_images/" + me.id + "/" + name + ".png";
				me.backgroundTile = "true".equals(r.param("tile"));
			}
			r.sendJson(200, s.userJson(me, me.id, true));
			return;
		}
		default:
			r.sendError(404, 34, "Sorry, that page does not exist.");
		}
	}

	/** statuses/update and update_with_media: checks, stores and publishes a new tweet. */
	private void update(Req r, User me, byte[] image) throws IOException {
		TwitterState s = s();
		String text = r.param("status") == null ? "" : r.param("status");
		if (text.trim().isEmpty() && image == null) {
			r.sendError(403, 170, "Missing required parameter: status.");
			return;
		}
		// Texts over 140 weighted characters are refused here, while the public API accepts up to
		// 280.
		if (TwitterState.weightedLength(text) > 140) {
			r.sendError(403, 186, "Status is over 140 characters.");
			return;
		}
		if (image == null) {
			for (Tweet t : s.tweets.values()) {
				if (t.userId == me.id && t.retweetOf < 0 && expand(t.text).equals(text)) {
					r.sendError(403, 187, "Status is a duplicate.");
					return;
				}
			}
		}
		Tweet t = s.newTweet(me.id, text, System.currentTimeMillis());
		t.source = APP_SOURCE;
		// Only "ja" or "en" is set here, from whether any Hiragana, Katakana or Han code point
		// occurs. Twitter detects many more languages and can answer "und".
		t.lang = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HIRAGANA
				|| Character.UnicodeScript.of(c) == Character.UnicodeScript.KATAKANA
				|| Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) ? "ja" : "en";
		if (r.longParam("in_reply_to_status_id", -1) > 0) {
			s.setReplyTo(t, r.longParam("in_reply_to_status_id", -1));
		}
		if (r.param("lat") != null && r.param("long") != null) {
			t.geo = new double[] {Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("long"))};
		}
		if (image != null) {
			s.attachMedia(t, image);
		}
		publish(t);
		r.sendJson(200, s.statusJson(t, me.id, true));
	}

	/** Posts a tweet as any user (for tests: a tweet from someone else arriving on the stream). */
	long postAs(String screenName, String text) {
		synchronized (srv) {
			User u = s().byName(screenName);
			if (u == null) {
				throw new IllegalArgumentException("no user " + screenName);
			}
			Tweet t = s().newTweet(u.id, text, System.currentTimeMillis());
			publish(t);
			return t.id;
		}
	}

	private String expand(String text) {
		Matcher m = TwitterState.URL.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(s().tco.getOrDefault(m.group(), m.group())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private void search(Req r, User me) throws IOException {
		TwitterState s = s();
		String q = r.param("q");
		if (q == null || q.trim().isEmpty()) {
			r.sendError(400, 25, "Query parameters are missing.");
			return;
		}
		String lang = r.param("lang");
		double[] geo = null;
		if (r.param("geocode") != null) {
			String[] g = r.param("geocode").split(",");
			double radius = Double.parseDouble(g[2].replaceAll("[a-z]", ""));
			geo = new double[] {Double.parseDouble(g[0]), Double.parseDouble(g[1]), g[2].endsWith("mi") ? radius * 1.609 : radius};
		}
		List<Tweet> out = new ArrayList<>();
		for (Tweet t : s.tweets.values()) {
			Tweet o = s.original(t);
			if (visible(me, s.users.get(t.userId)) && matches(t, q)
					&& (lang == null || lang.isEmpty() || lang.equals(o.lang))
					&& (geo == null || (t.geo != null && km(geo[0], geo[1], t.geo[0], t.geo[1]) <= geo[2]))) {
				out.add(t);
			}
		}
		List<Tweet> found = page(r, out, 15, 100);
		JSONArray statuses = new JSONArray();
		for (Tweet t : found) {
			statuses.put(s.statusJson(t, me.id, true));
		}
		String eq = URLEncoder.encode(q, StandardCharsets.UTF_8);
		JSONObject meta = new JSONObject().put("completed_in", 0.01).put("count", found.size())
				.put("max_id", found.isEmpty() ? 0 : found.get(0).id).put("since_id", Math.max(0, r.longParam("since_id", 0)))
				.put("query", eq).put("refresh_url", "?since_id=" + (found.isEmpty() ? 0 : found.get(0).id) + "&q=" + eq
						+ "&include_entities=1");
		if (!found.isEmpty() && out.indexOf(found.get(found.size() - 1)) < out.size() - 1) {
			meta.put("next_results", "?max_id=" + (found.get(found.size() - 1).id - 1) + "&q=" + eq + "&count="
					+ found.size() + "&include_entities=1");
		}
		r.sendJson(200, new JSONObject().put("statuses", statuses).put("search_metadata", meta));
	}

	/** Search operators the app's queries use: words (AND), "phrases", -word, from:, to:, #tag, @name. */
	private boolean matches(Tweet t, String q) {
		TwitterState s = s();
		String text = expand(s.textOf(t)).toLowerCase();
		User author = s.users.get(t.userId);
		Matcher m = Pattern.compile("\"[^\"]*\"|\\S+").matcher(q.toLowerCase());
		while (m.find()) {
			String token = m.group();
			boolean neg = token.startsWith("-") && token.length() > 1;
			if (neg) {
				token = token.substring(1);
			}
			boolean hit;
			// OR is skipped here, so the terms on both sides must all match. Twitter's search
			// would accept a tweet that matches either side.
			if (token.equals("or")) {
				continue;
			} else if (token.startsWith("from:")) {
				hit = author.screenName.equalsIgnoreCase(token.substring(5).replace("@", ""));
			} else if (token.startsWith("to:")) {
				String name = token.substring(3).replace("@", "");
				hit = name.equalsIgnoreCase(t.replyToScreenName) || text.startsWith("@" + name);
			} else {
				hit = text.contains(token.replace("\"", ""));
			}
			if (hit == neg) {
				return false;
			}
		}
		return true;
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Trends of a place: the hashtags of the stored public tweets, most used first. */
	private void trends(Req r, User me) throws IOException {
		long woeid = r.longParam("id", -1);
		// Only these two place ids are served; Twitter answers for many more places. The trends
		// built below are counts of hashtags in stored tweets. Twitter's trends can also be plain
		// phrases, and its tweet_volume counts tweets across the service.
		if (woeid != 1 && woeid != 23424856) {
			r.sendError(404, 34, "Sorry, that page does not exist.");
			return;
		}
		Map<String, Integer> counts = new LinkedHashMap<>();
		Map<String, String> names = new HashMap<>();
		for (Tweet t : s().tweets.values()) {
			if (t.retweetOf < 0 && !s().users.get(t.userId).isProtected) {
				Matcher m = TwitterState.HASHTAG.matcher(t.text);
				while (m.find()) {
					String key = m.group(1).toLowerCase();
					counts.merge(key, 1, Integer::sum);
					names.putIfAbsent(key, "#" + m.group(1));
				}
			}
		}
		List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
		sorted.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Integer> e : sorted.subList(0, Math.min(10, sorted.size()))) {
			String name = names.get(e.getKey());
			String query = URLEncoder.encode(name, StandardCharsets.UTF_8);
			list.put(new JSONObject().put("name", name).put("url", "http://twitter.com/search?q=" + query)
					.put("query", query).put("promoted_content", JSONObject.NULL).put("tweet_volume", e.getValue()));
		}
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		String asOf = f.format(new java.util.Date());
		JSONArray location = new JSONArray().put(new JSONObject().put("name", woeid == 1 ? "Worldwide" : "Japan").put("woeid", woeid));
		r.sendJson(200, new JSONArray().put(new JSONObject().put("trends", list).put("as_of", asOf).put("created_at", asOf)
				.put("locations", location)));
	}

	// ---- helpers ----

	/** Twitter's rules for a list name: the error it answers, or null when the name is allowed. */
	private static String listNameError(String name) {
		if (name.length() > 25) {
			return "A list's name can't be more than 25 characters long.";
		} else if (!name.isEmpty() && !Character.isLetter(name.charAt(0))) {
			return "A list's name must start with a letter.";
		} else if (java.util.Arrays.asList("lists", "members", "memberships", "subscribers", "subscriptions")
				.contains(name.toLowerCase())) {
			return "A list's name can't be '" + name.toLowerCase() + "'.";
		}
		return null;
	}

	/** The user named by user_id or screen_name, else the fallback. */
	private User userParam(Req r, User fallback) {
		if (r.param("user_id") != null) {
			return s().users.get(r.longParam("user_id", -1));
		}
		if (r.param("screen_name") != null) {
			return s().byName(r.param("screen_name"));
		}
		return fallback;
	}

	private static long parseLong(String v) {
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Neither blocks the other and the viewer may read the author. */
	private boolean visible(User viewer, User author) {
		return !s().blocks(viewer.id, author.id) && !s().blocks(author.id, viewer.id) && s().canRead(viewer.id, author);
	}

	private boolean mentions(String text, User u) {
		Matcher m = TwitterState.MENTION.matcher(text);
		while (m.find()) {
			if (m.group(1).equalsIgnoreCase(u.screenName)) {
				return true;
			}
		}
		return false;
	}

	/** The tweet the viewer may read, or null after answering the error. */
	private Tweet readableTweet(Req r, long id, User me) throws IOException {
		Tweet t = s().tweets.get(id);
		if (t == null) {
			r.sendError(404, 144, "No status found with that ID.");
			return null;
		}
		User author = s().users.get(s().original(t).userId);
		if (s().blocks(author.id, me.id)) {
			r.sendError(403, 136, "You have been blocked from the author of this tweet.");
			return null;
		}
		if (!s().canRead(me.id, author)) {
			r.sendError(403, 179, "Sorry, you are not authorized to see this status.");
			return null;
		}
		return t;
	}

	/** count / since_id / max_id paging over tweets that are newest first. */
	private static List<Tweet> page(Req r, List<Tweet> newestFirst, int defCount, int maxCount) {
		long since = r.longParam("since_id", -1);
		long max = r.longParam("max_id", -1);
		int count = (int) Math.max(1, Math.min(maxCount, r.longParam("count", r.longParam("rpp", defCount))));
		List<Tweet> out = new ArrayList<>();
		for (Tweet t : newestFirst) {
			if ((since < 0 || t.id > since) && (max < 0 || t.id <= max) && out.size() < count) {
				out.add(t);
			}
		}
		return out;
	}

	/** cursor / count paging; fills the page through add and returns the cursor fields. */
	private static JSONObject cursorPage(Req r, int size, int defCount, java.util.function.IntConsumer add) {
		long cursor = r.longParam("cursor", -1);
		int count = (int) Math.max(1, Math.min(5000, r.longParam("count", defCount)));
		int start = cursor == -1 ? 0 : cursor < 0 ? (int) Math.max(0, -cursor - count) : (int) Math.min(size, cursor);
		int end = Math.min(size, start + count);
		for (int i = start; i < end; i++) {
			add.accept(i);
		}
		long next = end < size ? end : 0;
		long prev = start > 0 ? -start : 0;
		return new JSONObject().put("next_cursor", next).put("next_cursor_str", String.valueOf(next))
				.put("previous_cursor", prev).put("previous_cursor_str", String.valueOf(prev));
	}

	private void sendStatuses(Req r, List<Tweet> list, User me) throws IOException {
		JSONArray out = new JSONArray();
		for (Tweet t : list) {
			out.put(s().statusJson(t, me.id, true));
		}
		r.sendJson(200, out);
	}

	// ---- user stream ----

	/** Sends a new tweet to the streams of its author, the author's followers and the users it mentions. */
	private void publish(Tweet t) {
		TwitterState s = s();
		User author = s.users.get(t.userId);
		Tweet o = s.original(t);
		for (Stream st : streams) {
			User viewer = s.users.get(st.userId);
			boolean wanted = st.userId == t.userId || (st.withFollowings && s.follows(st.userId, t.userId))
					|| mentions(s.textOf(t), viewer) || (t.retweetOf >= 0 && o.userId == st.userId);
			if (wanted && visible(viewer, author)) {
				st.queue.add(s.statusJson(t, st.userId, true).toString());
			}
		}
	}

	/** Sends an event (follow, favorite, block ...) to the streams of its source and target. */
	private void event(String name, User source, User target, Tweet targetObject) {
		for (Stream st : streams) {
			if (st.userId == source.id || (st.userId == target.id && !name.contains("block"))) {
				JSONObject e = new JSONObject().put("event", name).put("created_at", TwitterState.date(System.currentTimeMillis()))
						.put("source", s().userJson(source, st.userId, false)).put("target", s().userJson(target, st.userId, false));
				if (targetObject != null) {
					e.put("target_object", s().statusJson(targetObject, st.userId, true));
				}
				st.queue.add(e.toString());
			}
		}
	}

	/** userstream.twitter.com/1.1/user.json: the friends list, then one JSON object per line until closed. */
	private void holdStream(Req r) throws IOException {
		Stream st;
		String friends;
		synchronized (srv) {
			User me = viewer(r);
			if (me == null) {
				r.sendText(401, "text/html;charset=utf-8", "<html><body>401 Unauthorized</body></html>");
				return;
			}
			st = new Stream(me.id, !"user".equals(r.param("with")));
			JSONArray ids = new JSONArray();
			for (long id : s().friendsOf(me.id)) {
				ids.put(id);
			}
			friends = new JSONObject().put("friends", ids).toString();
			streams.add(st);
		}
		r.ex.getResponseHeaders().set("Content-Type", "application/json");
		r.ex.sendResponseHeaders(200, 0);
		try (OutputStream out = r.ex.getResponseBody()) {
			out.write((friends + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			while (!st.closed) {
				String line = st.queue.poll(15, TimeUnit.SECONDS);
				if (st.closed) {
					break;
				}
				// An empty line keeps the connection alive (twitter4j's read timeout is 40 s).
				out.write(((line == null ? "" : line) + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			streams.remove(st);
			r.ex.close();
		}
	}
}
