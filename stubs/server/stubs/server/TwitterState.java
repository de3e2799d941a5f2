/*
 * Stand-in for the Twitter API (test code, not part of the app): the state the stand-in keeps
 * in memory - users, follows, blocks, tweets, favourites, direct messages, lists, uploaded images,
 * t.co links - loaded from stubs/data/twitter-seed.json, and its JSON form as twitter4j 4.0.7
 * parses it (StatusJSONImpl, UserJSONImpl, UserListJSONImpl, DirectMessageJSONImpl).
 * All access happens while holding the instance's lock.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

/**
 * Builds, for one viewing user, the JSON twitter4j reads from an in-memory set of users, follows,
 * tweets, direct messages and lists. load() fills that set from the seed file, and the change
 * methods after it edit the maps. statusJson nests userJson for the author and, for a retweet, the
 * original tweet again. entities() finds hashtags, mentions and links with the regular expressions
 * and counts code point offsets. Follower, favourite and tweet counts come from scanning the maps
 * each time, so they always match the current state.
 */
final class TwitterState {

	static final Pattern URL = Pattern.compile("https?://[^\\s\u3000]+");
	static final Pattern MENTION = Pattern.compile("(?<![A-Za-z0-9_])@([A-Za-z0-9_]{1,15})");
	static final Pattern HASHTAG = Pattern.compile("(?<![\\p{L}\\p{N}_&])#([\\p{L}\\p{N}_]*[\\p{L}_][\\p{L}\\p{N}_]*)");
	static final int SHORT_URL_LENGTH = 23;

	static final class User {
		long id;
		String screenName;
		String name;
		String description = "";
		String location = "";
		String url = "";
		boolean isProtected;
		long createdAt;
		String imageUrl;
		String backgroundUrl;
		boolean backgroundTile;
		String backgroundColor = "C0DEED";
	}

	static final class Media {
		long id;
		String tco;
		String url;
	}

	static final class Tweet {
		long id;
		long userId;
		/** Unescaped text, links already in t.co form. */
		String text;
		long createdAt;
		long replyToId = -1;
		long replyToUserId = -1;
		String replyToScreenName;
		long retweetOf = -1;
		String lang = "en";
		String source = "<a href=\"https://twitter.com\" rel=\"nofollow\">Twitter Web Client</a>";
		Media media;
		double[] geo;
		final Set<Long> favoritedBy = new LinkedHashSet<>();
	}

	static final class Dm {
		long id;
		long senderId;
		long recipientId;
		String text;
		long createdAt;
	}

	static final class UList {
		long id;
		long ownerId;
		String name;
		String description = "";
		boolean isPublic = true;
		long createdAt;
		/** Oldest member first. */
		final List<Long> members = new ArrayList<>();
		/** Users following the list (not its owner), oldest first. */
		final List<Long> subscribers = new ArrayList<>();
	}

	final Map<Long, User> users = new LinkedHashMap<>();
	/** Newest tweet first. */
	final TreeMap<Long, Tweet> tweets = new TreeMap<>(Comparator.reverseOrder());
	/** user -> the users they follow, oldest follow first. */
	final Map<Long, LinkedHashSet<Long>> following = new HashMap<>();
	/** user -> protected users they asked to follow. */
	final Map<Long, Set<Long>> pending = new HashMap<>();
	final Map<Long, Set<Long>> blocking = new HashMap<>();
	/** Oldest message first. */
	final List<Dm> dms = new ArrayList<>();
	final Map<Long, UList> lists = new LinkedHashMap<>();
	/** t.co link -> the address it stands for. */
	final Map<String, String> tco = new HashMap<>();
	/** Uploaded images by path on pbs.twimg.com. */
	final Map<String, byte[]> images = new HashMap<>();
	long meId;
	private long nextTweetId = 1000000000001L;
	private long nextDmId = 500000000001L;
	private long nextListId = 1001;
	private long nextMediaId = 700000000001L;
	private int nextTco = 1;

	/** Loads the seed file from the class path (stubs/data is a test resource folder) or from stubs/data. */
	static TwitterState load() {
		TwitterState s = new TwitterState();
		try {
			s.seed(new JSONObject(new String(resource("twitter-seed.json"), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return s;
	}

	static byte[] resource(String name) throws IOException {
		try (InputStream in = TwitterState.class.getResourceAsStream("/" + name)) {
			if (in != null) {
				return in.readAllBytes();
			}
		}
		return Files.readAllBytes(Paths.get("stubs", "data", name));
	}

	private void seed(JSONObject seed) {
		long now = System.currentTimeMillis();
		JSONArray us = seed.getJSONArray("users");
		for (int i = 0; i < us.length(); i++) {
			JSONObject j = us.getJSONObject(i);
			User u = new User();
			u.id = j.getLong("id");
			u.screenName = j.getString("screen_name");
			u.name = j.getString("name");
			u.description = j.optString("description", "");
			u.location = j.optString("location", "");
			u.url = j.optString("url", "");
			u.isProtected = j.optBoolean("protected", false);
			u.createdAt = now - j.optLong("days_ago", 100) * 86400000L;
			u.imageUrl = "http://pbs.twimg.com/profile_images/" + u.id + "/seed_normal.png";
			users.put(u.id, u);
		}
		meId = byName(seed.getString("me")).id;
		JSONArray fs = seed.getJSONArray("follows");
		for (int i = 0; i < fs.length(); i++) {
			follow(byName(fs.getJSONArray(i).getString(0)).id, byName(fs.getJSONArray(i).getString(1)).id);
		}
		JSONArray bs = seed.getJSONArray("blocks");
		for (int i = 0; i < bs.length(); i++) {
			block(byName(bs.getJSONArray(i).getString(0)).id, byName(bs.getJSONArray(i).getString(1)).id);
		}
		JSONArray ts = seed.getJSONArray("tweets");
		List<JSONObject> ordered = new ArrayList<>();
		for (int i = 0; i < ts.length(); i++) {
			ordered.add(ts.getJSONObject(i));
		}
		ordered.sort((a, b) -> Long.compare(b.getLong("minutes_ago"), a.getLong("minutes_ago")));
		Map<String, Tweet> byKey = new HashMap<>();
		for (JSONObject j : ordered) {
			User author = byName(j.getString("user"));
			long at = now - j.getLong("minutes_ago") * 60000L;
			Tweet t;
			if (j.has("retweet_of")) {
				t = newTweet(author.id, null, at);
				t.retweetOf = byKey.get(j.getString("retweet_of")).id;
			} else {
				t = newTweet(author.id, j.getString("text"), at);
				t.lang = j.optString("lang", "en");
				if (j.has("reply_to")) {
					setReplyTo(t, byKey.get(j.getString("reply_to")).id);
				}
				if (j.optBoolean("media", false)) {
					attachMedia(t, null);
				}
				if (j.has("geo")) {
					t.geo = new double[] {j.getJSONArray("geo").getDouble(0), j.getJSONArray("geo").getDouble(1)};
				}
				JSONArray favs = j.optJSONArray("favorited_by");
				for (int k = 0; favs != null && k < favs.length(); k++) {
					t.favoritedBy.add(byName(favs.getString(k)).id);
				}
			}
			byKey.put(j.getString("key"), t);
		}
		JSONArray ds = seed.getJSONArray("direct_messages");
		for (int i = 0; i < ds.length(); i++) {
			JSONObject j = ds.getJSONObject(i);
			newDm(byName(j.getString("from")).id, byName(j.getString("to")).id, j.getString("text"),
					now - j.getLong("minutes_ago") * 60000L);
		}
		JSONArray ls = seed.getJSONArray("lists");
		for (int i = 0; i < ls.length(); i++) {
			JSONObject j = ls.getJSONObject(i);
			UList l = new UList();
			l.id = j.getLong("id");
			l.ownerId = byName(j.getString("owner")).id;
			l.name = j.getString("name");
			l.description = j.optString("description", "");
			l.isPublic = !"private".equals(j.optString("mode"));
			l.createdAt = now - j.optLong("days_ago", 10) * 86400000L;
			JSONArray ms = j.getJSONArray("members");
			for (int k = 0; k < ms.length(); k++) {
				l.members.add(byName(ms.getString(k)).id);
			}
			JSONArray ss = j.optJSONArray("subscribers");
			for (int k = 0; ss != null && k < ss.length(); k++) {
				l.subscribers.add(byName(ss.getString(k)).id);
			}
			lists.put(l.id, l);
		}
	}

	// ---- queries and changes ----

	User byName(String screenName) {
		for (User u : users.values()) {
			if (u.screenName.equalsIgnoreCase(screenName)) {
				return u;
			}
		}
		if (screenName != null && screenName.startsWith("@")) {
			return byName(screenName.substring(1));
		}
		return null;
	}

	boolean follows(long a, long b) {
		return following.getOrDefault(a, new LinkedHashSet<>()).contains(b);
	}

	boolean blocks(long a, long b) {
		return blocking.getOrDefault(a, new HashSet<>()).contains(b);
	}

	/** True when the viewer may read the user's tweets (not protected, self, or a follower). */
	boolean canRead(long viewer, User u) {
		return !u.isProtected || u.id == viewer || follows(viewer, u.id);
	}

	void follow(long a, long b) {
		following.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
	}

	void unfollow(long a, long b) {
		following.getOrDefault(a, new LinkedHashSet<>()).remove(b);
		pending.getOrDefault(a, new HashSet<>()).remove(b);
	}

	/** New users fan1 ... fan<count> (after the highest user id) who each follow the named user. */
	void addFollowers(String screenName, int count) {
		long target = byName(screenName).id;
		long next = java.util.Collections.max(users.keySet()) + 1;
		for (int i = 1; i <= count; i++, next++) {
			User u = new User();
			u.id = next;
			u.screenName = "fan" + i;
			u.name = "Fan " + i;
			u.createdAt = System.currentTimeMillis();
			u.imageUrl = "http://pbs.twimg.com/profile_images/" + u.id + "/seed_normal.png";
			users.put(u.id, u);
			follow(u.id, target);
		}
	}

	/** Blocking also ends the follows both ways, as on Twitter. */
	void block(long a, long b) {
		blocking.computeIfAbsent(a, k -> new HashSet<>()).add(b);
		unfollow(a, b);
		unfollow(b, a);
	}

	/** Ids of the users that follow u, most recent follow first. */
	List<Long> followersOf(long u) {
		List<Long> out = new ArrayList<>();
		for (Map.Entry<Long, LinkedHashSet<Long>> e : following.entrySet()) {
			if (e.getValue().contains(u)) {
				out.add(e.getKey());
			}
		}
		// The list is ordered by user id, highest first, not by when each follow was made.
		// Twitter's follower lists put the newest follow first.
		out.sort(Comparator.reverseOrder());
		return out;
	}

	/** Ids of the users u follows, most recent follow first. */
	List<Long> friendsOf(long u) {
		List<Long> out = new ArrayList<>(following.getOrDefault(u, new LinkedHashSet<>()));
		java.util.Collections.reverse(out);
		return out;
	}

	Tweet newTweet(long userId, String text, long createdAt) {
		Tweet t = new Tweet();
		t.id = nextTweetId++;
		t.userId = userId;
		t.text = text == null ? null : wrapUrls(text);
		t.createdAt = createdAt;
		tweets.put(t.id, t);
		return t;
	}

	void setReplyTo(Tweet t, long replyToId) {
		Tweet target = tweets.get(replyToId);
		if (target != null) {
			t.replyToId = target.id;
			t.replyToUserId = target.userId;
			t.replyToScreenName = users.get(target.userId).screenName;
		}
	}

	/** Adds a picture (the given bytes, or a generated one when null) and its t.co link to the text. */
	void attachMedia(Tweet t, byte[] image) {
		Media m = new Media();
		m.id = nextMediaId++;
		m.url = "http://pbs.twimg.com/media/SI" + m.id + ".png";
		if (image != null) {
			images.put("/media/SI" + m.id + ".png", image);
		}
		m.tco = newTco("https://twitter.com/" + users.get(t.userId).screenName + "/status/" + t.id + "/photo/1");
		t.text = t.text + " " + m.tco;
		t.media = m;
	}

	Dm newDm(long from, long to, String text, long createdAt) {
		Dm d = new Dm();
		d.id = nextDmId++;
		d.senderId = from;
		d.recipientId = to;
		d.text = wrapUrls(text);
		d.createdAt = createdAt;
		dms.add(d);
		return d;
	}

	UList newList(long ownerId, String name) {
		UList l = new UList();
		l.id = nextListId++;
		l.ownerId = ownerId;
		l.name = name;
		l.createdAt = System.currentTimeMillis();
		lists.put(l.id, l);
		return l;
	}

	/** The original tweet of a retweet, or the tweet itself. */
	Tweet original(Tweet t) {
		return t.retweetOf >= 0 ? tweets.get(t.retweetOf) : t;
	}

	Tweet retweetBy(long userId, Tweet original) {
		for (Tweet t : tweets.values()) {
			if (t.retweetOf == original.id && t.userId == userId) {
				return t;
			}
		}
		return null;
	}

	int retweetCount(Tweet original) {
		int n = 0;
		for (Tweet t : tweets.values()) {
			if (t.retweetOf == original.id) {
				n++;
			}
		}
		return n;
	}

	/** The text as shown: a retweet reads "RT @name: text". */
	String textOf(Tweet t) {
		if (t.retweetOf < 0) {
			return t.text;
		}
		Tweet o = tweets.get(t.retweetOf);
		return "RT @" + users.get(o.userId).screenName + ": " + o.text;
	}

	String newTco(String address) {
		String link = String.format("https://t.co/SI%08d", nextTco++);
		tco.put(link, address);
		return link;
	}

	/** Replaces each address that is not a t.co link yet with a new t.co link. */
	String wrapUrls(String text) {
		Matcher m = URL.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String link = m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(tco.containsKey(link) ? link : newTco(link)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Length as Twitter counts it: code points, each link counting as a t.co link. */
	static int weightedLength(String text) {
		// Each code point counts one here, so a Japanese or Chinese character weighs the same as a
		// Latin letter. Twitter's counting weighs most such characters as two. Links count 23
		// each, as on Twitter.
		Matcher m = URL.matcher(text);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (m.find()) {
			sb.append(text, last, m.start()).append("x".repeat(SHORT_URL_LENGTH));
			last = m.end();
		}
		sb.append(text.substring(last));
		return sb.codePointCount(0, sb.length());
	}

	// ---- JSON ----

	static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static JSONArray indices(String text, int start, int end) {
		return new JSONArray().put(text.codePointCount(0, start)).put(text.codePointCount(0, end));
	}

	/** hashtags, user_mentions, urls (and media) of a text, with code point indices. */
	JSONObject entities(String text, Media media) {
		JSONObject e = new JSONObject();
		JSONArray tags = new JSONArray();
		Matcher h = HASHTAG.matcher(text);
		while (h.find()) {
			tags.put(new JSONObject().put("text", h.group(1)).put("indices", indices(text, h.start(), h.end())));
		}
		JSONArray mentions = new JSONArray();
		Matcher m = MENTION.matcher(text);
		while (m.find()) {
			User u = byName(m.group(1));
			if (u != null) {
				mentions.put(new JSONObject().put("screen_name", u.screenName).put("name", u.name).put("id", u.id)
						.put("id_str", String.valueOf(u.id)).put("indices", indices(text, m.start(), m.end())));
			}
		}
		JSONArray urls = new JSONArray();
		JSONArray medias = new JSONArray();
		Matcher l = URL.matcher(text);
		while (l.find()) {
			String link = l.group();
			String expanded = tco.getOrDefault(link, link);
			if (media != null && link.equals(media.tco)) {
				String code = media.url.substring(media.url.lastIndexOf('/') + 1, media.url.lastIndexOf('.'));
				// Every photo reports these fixed sizes whatever bytes were uploaded. Twitter
				// gives each image's real width and height.
				JSONObject sizes = new JSONObject()
						.put("thumb", new JSONObject().put("w", 150).put("h", 150).put("resize", "crop"))
						.put("small", new JSONObject().put("w", 340).put("h", 226).put("resize", "fit"))
						.put("medium", new JSONObject().put("w", 600).put("h", 400).put("resize", "fit"))
						.put("large", new JSONObject().put("w", 600).put("h", 400).put("resize", "fit"));
				medias.put(new JSONObject().put("id", media.id).put("id_str", String.valueOf(media.id))
						.put("indices", indices(text, l.start(), l.end())).put("media_url", media.url)
						.put("media_url_https", media.url.replace("http://", "https://")).put("url", link)
						.put("display_url", "pic.twitter.com/" + code).put("expanded_url", expanded)
						.put("type", "photo").put("sizes", sizes));
			} else {
				String display = expanded.replaceFirst("^https?://", "");
				if (display.length() > 26) {
					display = display.substring(0, 26) + "\u2026";
				}
				urls.put(new JSONObject().put("url", link).put("expanded_url", expanded).put("display_url", display)
						.put("indices", indices(text, l.start(), l.end())));
			}
		}
		// symbols stays empty even for cashtags such as $ABC, which Twitter extracts into this
		// array.
		e.put("hashtags", tags).put("symbols", new JSONArray()).put("user_mentions", mentions).put("urls", urls);
		if (medias.length() > 0) {
			e.put("media", medias);
		}
		return e;
	}

	/** A user as the viewer sees it; withStatus adds the latest tweet the viewer may read. */
	JSONObject userJson(User u, long viewer, boolean withStatus) {
		JSONObject j = new JSONObject();
		JSONObject urlEntities = new JSONObject();
		if (u.url != null && !u.url.isEmpty()) {
			urlEntities.put("urls", new JSONArray().put(new JSONObject().put("url", u.url).put("expanded_url", u.url)
					.put("display_url", u.url.replaceFirst("^https?://", ""))
					.put("indices", new JSONArray().put(0).put(u.url.length()))));
		} else {
			urlEntities.put("urls", new JSONArray());
		}
		JSONObject descEntities = new JSONObject().put("urls", entities(u.description, null).getJSONArray("urls"));
		String bg = u.backgroundUrl;
		// geo_enabled, verified, notifications, utc_offset, time_zone, lang, the link, sidebar and
		// text colours and default_profile_image take the same value for every user here, whereas
		// Twitter reports each account's own.
		j.put("id", u.id).put("id_str", String.valueOf(u.id)).put("name", u.name).put("screen_name", u.screenName)
				.put("location", u.location).put("description", u.description)
				.put("url", u.url == null || u.url.isEmpty() ? JSONObject.NULL : u.url)
				.put("entities", new JSONObject().put("url", urlEntities).put("description", descEntities))
				.put("protected", u.isProtected).put("followers_count", followersOf(u.id).size())
				.put("friends_count", friendsOf(u.id).size()).put("listed_count", listedCount(u.id))
				.put("created_at", date(u.createdAt)).put("favourites_count", favouritesCount(u.id))
				.put("utc_offset", JSONObject.NULL).put("time_zone", JSONObject.NULL).put("geo_enabled", false)
				.put("verified", false).put("statuses_count", statusesCount(u.id)).put("lang", "ja")
				.put("contributors_enabled", false).put("is_translator", false)
				.put("profile_background_color", u.backgroundColor)
				.put("profile_background_image_url", bg == null ? JSONObject.NULL : bg)
				.put("profile_background_image_url_https", bg == null ? JSONObject.NULL : bg.replace("http://", "https://"))
				.put("profile_background_tile", u.backgroundTile)
				.put("profile_image_url", u.imageUrl).put("profile_image_url_https", u.imageUrl.replace("http://", "https://"))
				.put("profile_link_color", "1DA1F2").put("profile_sidebar_border_color", "C0DEED")
				.put("profile_sidebar_fill_color", "DDEEF6").put("profile_text_color", "333333")
				.put("profile_use_background_image", true).put("default_profile", bg == null)
				.put("default_profile_image", false).put("following", follows(viewer, u.id))
				.put("follow_request_sent", pending.getOrDefault(viewer, new HashSet<>()).contains(u.id))
				.put("notifications", false);
		if (withStatus && canRead(viewer, u)) {
			for (Tweet t : tweets.values()) {
				if (t.userId == u.id) {
					j.put("status", statusJson(t, viewer, false));
					break;
				}
			}
		}
		return j;
	}

	private int listedCount(long userId) {
		int n = 0;
		for (UList l : lists.values()) {
			if (l.isPublic && l.members.contains(userId)) {
				n++;
			}
		}
		return n;
	}

	private int favouritesCount(long userId) {
		int n = 0;
		for (Tweet t : tweets.values()) {
			if (t.favoritedBy.contains(userId)) {
				n++;
			}
		}
		return n;
	}

	private int statusesCount(long userId) {
		int n = 0;
		for (Tweet t : tweets.values()) {
			if (t.userId == userId) {
				n++;
			}
		}
		return n;
	}

	/** A tweet as the viewer sees it; withUser puts the author in "user" (left out inside a user's "status"). */
	JSONObject statusJson(Tweet t, long viewer, boolean withUser) {
		Tweet o = original(t);
		String text = textOf(t);
		JSONObject j = new JSONObject();
		// truncated, is_quote_status and possibly_sensitive are always false and place is always
		// null here, whereas Twitter sets them for each tweet.
		j.put("created_at", date(t.createdAt)).put("id", t.id).put("id_str", String.valueOf(t.id))
				.put("text", escape(text)).put("source", t.source).put("truncated", false)
				.put("in_reply_to_status_id", t.replyToId >= 0 ? (Object) t.replyToId : JSONObject.NULL)
				.put("in_reply_to_status_id_str", t.replyToId >= 0 ? (Object) String.valueOf(t.replyToId) : JSONObject.NULL)
				.put("in_reply_to_user_id", t.replyToUserId >= 0 ? (Object) t.replyToUserId : JSONObject.NULL)
				.put("in_reply_to_user_id_str", t.replyToUserId >= 0 ? (Object) String.valueOf(t.replyToUserId) : JSONObject.NULL)
				.put("in_reply_to_screen_name", t.replyToScreenName == null ? JSONObject.NULL : t.replyToScreenName)
				.put("contributors", JSONObject.NULL).put("place", JSONObject.NULL)
				.put("is_quote_status", false).put("retweet_count", retweetCount(o))
				.put("favorite_count", o.favoritedBy.size()).put("favorited", o.favoritedBy.contains(viewer))
				.put("retweeted", retweetBy(viewer, o) != null).put("possibly_sensitive", false).put("lang", o.lang)
				.put("entities", entities(text, t.retweetOf < 0 ? t.media : null));
		if (t.geo != null) {
			JSONArray point = new JSONArray().put(t.geo[0]).put(t.geo[1]);
			j.put("geo", new JSONObject().put("type", "Point").put("coordinates", point));
			j.put("coordinates", new JSONObject().put("type", "Point")
					.put("coordinates", new JSONArray().put(t.geo[1]).put(t.geo[0])));
		} else {
			j.put("geo", JSONObject.NULL).put("coordinates", JSONObject.NULL);
		}
		if (t.media != null) {
			j.put("extended_entities", new JSONObject().put("media", j.getJSONObject("entities").getJSONArray("media")));
		}
		if (withUser) {
			j.put("user", userJson(users.get(t.userId), viewer, false));
		}
		if (t.retweetOf >= 0) {
			j.put("retweeted_status", statusJson(o, viewer, true));
		}
		Tweet mine = retweetBy(viewer, o);
		if (mine != null) {
			j.put("current_user_retweet", new JSONObject().put("id", mine.id).put("id_str", String.valueOf(mine.id)));
		}
		return j;
	}

	/** A list as twitter4j's UserListJSONImpl reads it. */
	JSONObject listJson(UList l, long viewer) {
		User owner = users.get(l.ownerId);
		String slug = l.name.toLowerCase().replaceAll("[^a-z0-9_]+", "-");
		return new JSONObject().put("id", l.id).put("id_str", String.valueOf(l.id)).put("name", l.name)
				.put("full_name", "@" + owner.screenName + "/" + slug).put("slug", slug).put("description", l.description)
				.put("subscriber_count", l.subscribers.size()).put("member_count", l.members.size())
				.put("uri", "/" + owner.screenName + "/lists/" + slug).put("mode", l.isPublic ? "public" : "private")
				.put("following", l.subscribers.contains(viewer)).put("created_at", date(l.createdAt)).put("user", userJson(owner, viewer, false));
	}

	/** A direct message event as the events API answers (direct_messages/events/list and new). */
	JSONObject dmEventJson(Dm d) {
		return new JSONObject().put("type", "message_create").put("id", String.valueOf(d.id))
				.put("created_timestamp", String.valueOf(d.createdAt))
				.put("message_create", new JSONObject()
						.put("target", new JSONObject().put("recipient_id", String.valueOf(d.recipientId)))
						.put("sender_id", String.valueOf(d.senderId))
						.put("message_data", new JSONObject().put("text", escape(d.text)).put("entities", entities(d.text, null))));
	}

	/** A direct message in the user stream's older form ({"direct_message": ...} lines). */
	JSONObject dmStreamJson(Dm d, long viewer) {
		return new JSONObject().put("id", d.id).put("id_str", String.valueOf(d.id)).put("text", escape(d.text))
				.put("created_at", date(d.createdAt)).put("sender_id", d.senderId).put("recipient_id", d.recipientId)
				.put("sender_screen_name", users.get(d.senderId).screenName)
				.put("recipient_screen_name", users.get(d.recipientId).screenName)
				.put("sender", userJson(users.get(d.senderId), viewer, false))
				.put("recipient", userJson(users.get(d.recipientId), viewer, false))
				.put("entities", entities(d.text, null));
	}
}
