package jp.norrato.jigtwi.android.timeline;

import twitter4j.MediaEntity;
import twitter4j.URLEntity;

/**
 * A plain copy of a URL entity, kept with a TimelineElement when it is serialized.
 */
public final class CachedUrlEntity implements URLEntity {
	private static final long serialVersionUID = 1L;

	private String text;
	private String url;
	private String expandedUrl;
	private String displayUrl;
	private int start;
	private int end;

	CachedUrlEntity(URLEntity entity) {
		text = entity.getText();
		url = entity.getURL();
		expandedUrl = entity.getExpandedURL();
		displayUrl = entity.getDisplayURL();
		start = entity.getStart();
		end = entity.getEnd();
	}

	/**
	 * Copies of the URL entities followed by the media entities. A null array counts as empty.
	 */
	public static URLEntity[] merge(URLEntity[] urls, MediaEntity[] media) {
		int urlCount = urls == null ? 0 : urls.length;
		int mediaCount = media == null ? 0 : media.length;
		URLEntity[] result = new URLEntity[urlCount + mediaCount];
		for (int i = 0; i < urlCount; i++) {
			result[i] = new CachedUrlEntity(urls[i]);
		}
		for (int i = 0; i < mediaCount; i++) {
			result[urlCount + i] = new CachedUrlEntity(media[i]);
		}
		return result;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public String getURL() {
		return url;
	}

	@Override
	public String getExpandedURL() {
		return expandedUrl;
	}

	@Override
	public String getDisplayURL() {
		return displayUrl;
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getEnd() {
		return end;
	}
}
