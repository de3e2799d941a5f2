/*
 * Splits tweet text into display segments: plain runs broken into lines, and link segments built
 * from AutoLinkEntity objects, plus flags for mentions, hashtags and the [RT] marker.
 * parseWithEntities uses entities extracted from the text and its URL entities; parseWithKeywords
 * makes one OTHER entity per keyword found. Both walk the entities in list order, emitting the
 * plain text before each entity, then the entity, then the remaining text. Each segment collects
 * TweetTextSpan rectangles through addSpan and can hold a ClickRange view.
 */
package jp.norrato.jigtwi.android.timeline;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import twitter4j.URLEntity;

import jp.norrato.jigtwi.android.twitter.AutoLinkEntity;
import jp.norrato.jigtwi.android.twitter.AutoLinkType;
import jp.norrato.jigtwi.android.util.TextUtil;
import jp.norrato.jigtwi.android.view.ClickRange;

/**
 * ツイート本文のテキスト要素。
 *
 */
public final class TweetText {

	private boolean mention;

	private boolean hashtag;

	private boolean retweet;

	private List spans = new ArrayList(5);

	private ClickRange view;

	private AutoLinkEntity entity;

	private String text;

	private AutoLinkType entityType;

	private int index;

	public TweetText(String text) {
		// An empty string becomes a single space, so a plain segment never has empty text.
		this.text = (text.length() == 0 ? " " : text);
	}

	/**
	 * Entity segments keep the entity's text and type, and the entity's index in the list, which
	 * toString shows.
	 */
	private TweetText(AutoLinkEntity e, int index) {
		this.text = e.getText();
		entityType = e.getType();
		entity = e;
		this.index = index;
	}

	public static TweetText createMention(String text) {
		TweetText result = new TweetText(text);
		result.mention = true;
		return result;
	}

	public static TweetText createHashtag(String text) {
		TweetText result = new TweetText(text);
		result.hashtag = true;
		return result;
	}

	public static TweetText createRetweet() {
		TweetText result = new TweetText("[RT]");
		result.retweet = true;
		return result;
	}

	public String getText() {
		return text;
	}

	public AutoLinkType getEntityType() {
		return entityType;
	}

	public void clearSpans() {
		spans.clear();
	}

	public void addSpan(Rect area, short start, short end) {
		spans.add(new TweetTextSpan(this, area, start, end));
	}

	public List getSpans() {
		return spans;
	}

	public boolean isMention() {
		return mention;
	}

	public boolean isHashtag() {
		return hashtag;
	}

	public boolean isRetweet() {
		return retweet;
	}

	@Override
	public String toString() {
		return text + " / " + entityType + " / " + index;
	}

	public static List parseWithEntities(String text, URLEntity[] urlentities) {
		final List result = new ArrayList();

		if (text == null) {
			return result;
		}

		final List entities = AutoLinkEntity.extract(text, urlentities, true);
		int start = 0;
		List strlist = new ArrayList();
		for (int i = 0; i < entities.size(); i++) {
			final AutoLinkEntity link = (AutoLinkEntity) entities.get(i);
			final int linkstart = link.getStart();
			final int linkend = link.getEnd();
			// TextUtil.splitLines fills strlist from the gap before the entity, and each line
			// becomes a plain segment.
			if (start < linkstart) {
				TextUtil.splitLines(strlist, text.substring(start, linkstart));
				for (Iterator iterator = strlist.iterator(); iterator.hasNext();) {
					String text2 = (String) iterator.next();
					result.add(new TweetText(text2));
				}
			}
			// An entity is used only if it starts at or after the current position. After an
			// entity spanning 5 to 10, one starting at 8 is skipped.
			if (start <= linkstart) {
				result.add(new TweetText(link, i));
				start = linkend;
			}
		}

		if (start < text.length()) {
			TextUtil.splitLines(strlist, text.substring(start));
			for (Iterator iterator = strlist.iterator(); iterator.hasNext();) {
				String text2 = (String) iterator.next();
				result.add(new TweetText(text2));
			}
		}

		return result;
	}

	public static List parseWithKeywords(String text, String[] keywords) {
		final List result = new ArrayList();

		if (text == null) {
			return result;
		}

		final List entities = new ArrayList();
		final int keywordSize = keywords.length;

		for (int i = 0; i < keywordSize; i++) {
			// Only the first match of each keyword is used, and a keyword not found gives -1 and
			// is left out. Keywords are taken in array order, so for {"b","a"} on "a b", "b" at 2
			// is taken first, "a" at 0 is then behind the position and is skipped, and "a" stays
			// plain text.
			final int start = text.indexOf(keywords[i]);
			final int end = start + keywords[i].length();
			if (start >= 0) {
				final AutoLinkEntity entity = new AutoLinkEntity(AutoLinkType.OTHER, keywords[i], null, start, end);
				entities.add(entity);
			}
		}

		int start = 0;
		List strlist = new ArrayList();
		for (int i = 0; i < entities.size(); i++) {
			final AutoLinkEntity link = (AutoLinkEntity) entities.get(i);
			final int linkstart = link.getStart();
			final int linkend = link.getEnd();
			if (start < linkstart) {
				TextUtil.splitLines(strlist, text.substring(start, linkstart));
				for (Iterator iterator = strlist.iterator(); iterator.hasNext();) {
					String string = (String) iterator.next();
					result.add(new TweetText(string));
				}
			}

			if (start <= linkstart) {
				result.add(new TweetText(link, i));
				start = linkend;
			}
		}

		if (start < text.length()) {
			TextUtil.splitLines(strlist, text.substring(start));
			for (Iterator iterator = strlist.iterator(); iterator.hasNext();) {
				String string = (String) iterator.next();
				result.add(new TweetText(string));
			}
		}

		return result;
	}

	public void setView(ClickRange view) {
		this.view = view;
	}

	public ClickRange getView() {
		return view;
	}

	/**
	 * Returns null for plain segments and for entities that carry no URL entity, as getUrl does.
	 */
	public String getExpandedUrl() {
		if (entity == null || entity.getUrlEntity() == null) {
			return null;
		} else {
			return entity.getUrlEntity().getExpandedURL();
		}
	}

	public String getUrl() {
		if (entity == null || entity.getUrlEntity() == null) {
			return null;
		} else {
			return entity.getUrlEntity().getURL();
		}
	}

}
