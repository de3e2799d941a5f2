/*
 * Maps links found in tweets to image addresses for a set of photo and video hosts. isImagePage
 * and isYoutubeUrl test a link string by prefix, length and slash position, and getImageUrl turns
 * the parsed URL into either a direct image address or, for photozou, twitgoo and Flickr pages, an
 * API request address. For those three page kinds, resolveImageUrl reads the image address out of
 * the given response text, and it returns any other link unchanged. The host helpers return null
 * instead of throwing when their host does not match or parsing fails.
 */
package jp.norrato.jigtwi.android.util;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norrato.jigtwi.android.twitter.TwitterHelper;

public final class MediaUrl {

	/**
	 * Matches a watch link or a short link followed by an id of word characters and hyphens, only
	 * with the http scheme but in any letter case.
	 */
	private static final Pattern youtubePattern = Pattern.compile("(http://www.youtube.com/watch\\?v=|http://youtu.be/){1}[\\w\\-]+", Pattern.CASE_INSENSITIVE);

	public static final Pattern nicoPattern = Pattern.compile("(http://nico.ms/sm){1}[0-9]+", Pattern.CASE_INSENSITIVE);

	/**
	 * The tests run in turn and the first match decides, so the nesting works as one chain of ORs,
	 * and null gives false. The length limits pin the id length: the movapic prefix has 23
	 * characters, so a total length of exactly 50 means a 27-character id.
	 */
	public static boolean isImagePage(String shortUrl) {

		if (shortUrl == null) {
			return false;
		}

		boolean isImagePage = false;

		isImagePage = shortUrl.startsWith("http://movapic.com/pic/") &&
			shortUrl.length() == 50;

		if (!isImagePage) {

			// The last path segment must be exactly 14 characters, because length minus the index
			// of the last slash also counts the slash.
			isImagePage = (shortUrl.startsWith("http://f.hatena.ne.jp/") &&
				shortUrl.length() - shortUrl.lastIndexOf('/') == 15);


			if (!isImagePage) {

				// The prefix has 17 characters, so a last slash at index 16 means no further path
				// segment, and a length under 30 keeps the id under 13 characters.
				isImagePage = shortUrl.startsWith("http://yfrog.com/") &&
					shortUrl.lastIndexOf('/') == 16 && shortUrl.length() < 30;

				if (!isImagePage) {

					// Each form needs a minimum length past its prefix. For example, the
					// 20-character instagr.am prefix with at least 24 characters leaves an id of
					// at least 4.
					isImagePage = (shortUrl.startsWith("http://instagr.am/p/") && shortUrl.length() >= 24) ||
						(shortUrl.startsWith("http://instagram.com/p/") && shortUrl.length() >= 32) ||
						(shortUrl.startsWith("https://instagram.com/p/") && shortUrl.length() >= 32) ||
						(shortUrl.startsWith("https://www.instagram.com/p/") && shortUrl.length() >= 32);

					if (!isImagePage) {

						isImagePage = shortUrl.startsWith("http://photozou.jp/photo/show/") || isTwitgooPage(shortUrl) || isFlickrPage(shortUrl);

						if (!isImagePage) {

							isImagePage = shortUrl.startsWith("http://p.twipple.jp/") && shortUrl.lastIndexOf('/') == 19 &&
								shortUrl.length() < 30;

							if (!isImagePage) {

								isImagePage = shortUrl.startsWith("http://moby.to/") && shortUrl.lastIndexOf('/') == 14 &&
									shortUrl.length() < 25;

								if (!isImagePage) {

									// A length over 14 makes the id non-empty, and a length under
									// 23 caps it at 8 characters after the 14-character prefix.
									isImagePage = shortUrl.startsWith("http://img.ly/") && shortUrl.lastIndexOf('/') == 13 &&
										shortUrl.length() < 23 && shortUrl.length() > 14;

									if (!isImagePage) {
										isImagePage = ((shortUrl.startsWith("http://twitter.com/") ||
											shortUrl.startsWith("https://twitter.com/")) &&
											shortUrl.indexOf("/status/") != -1 && shortUrl.indexOf("/photo/") != -1);

									}

								}

							}

						}

					}

				}

			}

		}

		return isImagePage;
	}

	/**
	 * Marks the pages whose image address must be read from a response before display. Unlike
	 * isImagePage, the argument must not be null here.
	 */
	public static boolean isPhotoPage(String shortUrl) {

		return shortUrl.startsWith("http://photozou.jp/photo/show/") || isTwitgooPage(shortUrl) || isFlickrPage(shortUrl);
	}

	private static boolean isTwitgooPage(String shortUrl) {

		return shortUrl.startsWith("http://twitgoo.com/") &&
			shortUrl.lastIndexOf('/') == 18 &&
			shortUrl.length() < 30;

	}

	private static boolean isFlickrPage(String shortUrl) {

		return (shortUrl.startsWith("http://flic.kr/p/") &&
			shortUrl.lastIndexOf('/') == 16 &&
			shortUrl.length() < 30)
			|| shortUrl.startsWith("http://www.flickr.com/photos/");
	}

	/**
	 * Picks the parser by the same tests as isPhotoPage, and content is read only for those three
	 * kinds. Any other link comes back as its own string.
	 */
	public static String resolveImageUrl(URL shortUrl, String content) {

		String shortUrlString = shortUrl.toString();

		if (shortUrlString.startsWith("http://photozou.jp/photo/show/")) {
			return getPhotozouImageUrl(shortUrl, content);
		} else if (isTwitgooPage(shortUrlString)) {
			return getTwitgooImageUrl(shortUrl, content);
		} else if (isFlickrPage(shortUrlString)) {
			return parseFlickrImageUrl(content);
		} else {
			return shortUrlString;
		}

	}

	/**
	 * Tries each host helper in a fixed order and returns the first non-null result, or null if
	 * none matches. Most helpers match on host alone, so the path shapes that isImagePage checks
	 * are not checked again here.
	 */
	public static String getImageUrl(URL shortUrl) {

		String imageUrl = getMovapicUrl(shortUrl);
		if (imageUrl != null) {
			return imageUrl;
		}

		imageUrl = getHatenaUrl(shortUrl);
		if (imageUrl != null) {
			return imageUrl;
		}

		imageUrl = getYfrogUrl(shortUrl);
		if (imageUrl != null) {
			return imageUrl;
		}

		imageUrl = getInstagramUrl(shortUrl);
		if (imageUrl != null) {
			return imageUrl;
		}

		imageUrl = getPhotozouApiUrl(shortUrl);
		if (imageUrl != null) {
			return imageUrl;
		}

		imageUrl = getTwitgooApiUrl(shortUrl);
		if (imageUrl != null) {
			return imageUrl;
		}

		imageUrl = getFlickrApiUrl(shortUrl);
		if (imageUrl != null) {
			return imageUrl;
		}

		imageUrl = getTwipplePictureUrl(shortUrl);
		if (imageUrl != null) {
			return imageUrl;
		}

		imageUrl = getMobypictureUrl(shortUrl);
		if (imageUrl != null) {
			return imageUrl;
		}

		imageUrl = getImgLyUrl(shortUrl);

		if (imageUrl != null) {
			return imageUrl;
		}

		//twimg
		imageUrl = getTwimgUrl(shortUrl);

		if (imageUrl != null) {
			return imageUrl;
		}

		//youtube
		imageUrl = getYoutubeThumbnailUrl(shortUrl);

		if (imageUrl != null) {
			return imageUrl;
		}

		return null;

	}

	private static String getMovapicUrl(URL shortUrl) {

		try {

			// Dropping the first five characters of the path removes the /pic/ segment, which
			// leaves the id to wrap with the m_ prefix and the .jpeg suffix.
			if (shortUrl.getHost().equals("movapic.com")) {

				String url = shortUrl.getPath();

				return "http://image.movapic.com/pic/m_" + url.substring(5) + ".jpeg";
			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getHatenaUrl(URL shortUrl) {

		try {

			if (shortUrl.getHost().equals("f.hatena.ne.jp")) {

				String url = shortUrl.getPath();

				int index = url.lastIndexOf('/');

				// Builds folder parts from the path: its first two characters, the path without
				// its last six characters, then the last segment. For /abc/20120101123456 that
				// gives /a, /abc/20120101 and /20120101123456, then .jpg.
				return "http://cdn.f.st-hatena.com/images/fotolife" +
					url.substring(0, 0 + 2) +
					url.substring(0, url.length() - 6) +
					url.substring(index) + ".jpg";
			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getYfrogUrl(URL shortUrl) {

		try {

			if (shortUrl.getHost().equals("yfrog.com")) {

				return shortUrl + ":iphone";
			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getInstagramUrl(URL shortUrl) {

		try {

			String host = shortUrl.getHost();

			if (host.equals("instagr.am") || host.equals("instagram.com") || host.equals("www.instagram.com")) {

				// Adds a slash only when the link lacks one, so the media suffix never follows a
				// doubled slash.
				if (!shortUrl.toString().endsWith("/")) {
					return shortUrl.toString() + "/media/?size=l";
				} else {
					return shortUrl.toString() + "media/?size=l";
				}
			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getPhotozouApiUrl(URL shortUrl) {

		try {

			if (shortUrl.getHost().equals("photozou.jp")) {

				return "http://api.photozou.jp/rest/photo_info?photo_id=" +
					shortUrl.toString().substring(shortUrl.toString().lastIndexOf("/") + 1);
			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getPhotozouImageUrl(URL shortUrl, String content) {

		try {

			if (shortUrl.getHost().equals("photozou.jp")) {

				// Takes the text between the end of the 20-character opening tag and the next '<',
				// and a missing tag gives null.
				int index = content.indexOf("<original_image_url>");
				if (index < 0) {
					return null;
				}
				index += 20;

				return content.substring(index, content.indexOf("<", index));

			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getTwitgooApiUrl(URL shortUrl) {

		try {

			if (shortUrl.getHost().equals("twitgoo.com")) {

				return "http://twitgoo.com/api/message/info/" +
					shortUrl.toString().substring(shortUrl.toString().lastIndexOf("/") + 1);
			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getTwitgooImageUrl(URL shortUrl, String content) {

		try {

			if (shortUrl.getHost().equals("twitgoo.com")) {

				int index = content.indexOf("<imageurl>");
				if (index < 0) {
					return null;
				}
				index += 10;

				return content.substring(index, content.indexOf("<", index));

			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getFlickrApiUrl(URL shortUrl) {

		try {

			String imageId = "";
			String host = shortUrl.getHost();

			// Short links carry the photo id in base 58, so it is decoded to a number.
			if (host.equals("flic.kr")) {
				imageId += decodeBase58(shortUrl.toString().substring(shortUrl.toString().lastIndexOf("/") + 1));
			} else if (host.equals("www.flickr.com")) {

				String shortUrlString = shortUrl.toString();

				if (shortUrlString.endsWith("/")) {
					shortUrlString = shortUrlString.substring(0, shortUrlString.length() - 1);
				}

				imageId = shortUrlString.substring(shortUrlString.lastIndexOf("/") + 1);

				// For a path such as /photos/user/123/in/photostream the last segment is not the
				// id. The segment two slashes after photos is taken instead, here 123.
				if (imageId.equals("photostream")) {
					int index = shortUrlString.indexOf("photos") + 1;
					index = shortUrlString.indexOf("/", index) + 1;
					index = shortUrlString.indexOf("/", index) + 1;
					imageId = shortUrlString.substring(index, shortUrlString.indexOf("/", index));
				}

			} else {
				return null;
			}

			return "https://www.flickr.com/services/rest?method=flickr.photos.getInfo" +
				"&format=rest" +
				"&api_key=" + TwitterHelper.getDecryptedKeyOne() +
				"&photo_id=" + imageId;

		} catch (Exception e) {
		}

		return null;
	}

	private static String parseFlickrImageUrl(String content) {

		try {

			// Each attribute is read from its first occurrence. Each offset is the length of the
			// prefix searched for. A response without one of them gives no address.
			if (!content.contains("farm=\"") || !content.contains("server=\"")
					|| !content.contains("id=\"") || !content.contains("secret=\"")) {
				return null;
			}
			int index = content.indexOf("farm=\"") + 6;
			String farmId = content.substring(index, content.indexOf("\"", index));

			index = content.indexOf("server=\"") + 8;
			String serverId = content.substring(index, content.indexOf("\"", index));

			index = content.indexOf("id=\"") + 4;
			String imageId = content.substring(index, content.indexOf("\"", index));

			index = content.indexOf("secret=\"") + 8;
			String secretId = content.substring(index, content.indexOf("\"", index));

			// Builds the static image address from farm, server, id and secret, with the _b size
			// suffix.
			return "https://farm" + farmId + ".static.flickr.com/" + serverId + "/" + imageId + "_" + secretId + "_b.jpg";

		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return null;
	}

	/**
	 * Reads characters from the last to the first and multiplies each alphabet index by the next
	 * power of 58. For 21, the 1 adds 0 and the 2 adds 1 times 58, giving 58. An empty string
	 * makes the first substring call throw, which getFlickrApiUrl catches and turns into null.
	 */
	private static long decodeBase58(String _base58Value) {

		String base58String = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
		int len = _base58Value.length();
		long decoded = 0;
		long multi = 1;

		do {
			decoded += multi * base58String.indexOf(_base58Value.substring(len - 1, len));
			multi = multi * base58String.length();
			len = len - 1;
		} while (len != 0);
		return decoded;
	}

	private static String getTwipplePictureUrl(URL shortUrl) {

		try {

			if (shortUrl.getHost().equals("p.twipple.jp")) {
				return "http://p.twpl.jp/show/large/" +
					shortUrl.toString().substring(shortUrl.toString().lastIndexOf("/") + 1);
			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getMobypictureUrl(URL shortUrl) {

		try {

			if (shortUrl.getHost().equals("moby.to")) {
				// The whole short link goes in the t parameter, along with a key from
				// TwitterHelper and a request for plain-text output.
				return "http://api.mobypicture.com?" +
					"t=" + shortUrl.toString() +
					"&s=medium" +
					"&k=" + TwitterHelper.getDecryptedKeyTwo() +
					"&format=plain";
			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getImgLyUrl(URL shortUrl) {

		try {

			String host = shortUrl.getHost();

			if (host.equals("img.ly")) {
				return "http://" + host + "/show/large" + shortUrl.getPath();
			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getTwimgUrl(URL shortUrl) {

		try {

			String host = shortUrl.getHost();

			// Any twimg host matches except profile image paths, and the :small size suffix is
			// added to the full link.
			if (host.indexOf("twimg.com") != -1 &&
				shortUrl.getPath().indexOf("profile_images") == -1) {

				return shortUrl + ":small";
			}

		} catch (Exception e) {
		}

		return null;
	}

	private static String getYoutubeThumbnailUrl(URL url) {

		try {

			Matcher matcher = youtubePattern.matcher(url.toString());

			if (matcher.find()) {
				// Swaps the matched link's prefix for the thumbnail path and adds /0.jpg, so a
				// matched id abc ends in /vi/abc/0.jpg.
				return matcher.group(0)
					.replace("http://www.youtube.com/watch?v=", "http://i.ytimg.com/vi/")
					.replace("http://youtu.be/", "http://i.ytimg.com/vi/") +
					"/0.jpg";
			}

		} catch (Exception e) {
		}

		return null;
	}


	public static boolean isYoutubeUrl(String urlStr) {
		if (urlStr == null) {
			return false;
		}

		// find matches anywhere in the string, so a link inside longer text also counts.
		if (youtubePattern.matcher(urlStr).find()) {
			return true;
		} else {
			return false;
		}
	}


}
