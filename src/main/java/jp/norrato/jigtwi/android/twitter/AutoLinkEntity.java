/*
 * Finds link candidates in a tweet's text and keeps each one as a record of its kind, shown text,
 * optional Twitter URL entity and character span. extract runs each AutoLinkType pattern over the
 * source text. It drops phone numbers whose length check fails, trims trailing dots from URLs and
 * swaps in the display URL of a matching URL entity. It then optionally removes duplicates and
 * sorts by position.
 */
package jp.norrato.jigtwi.android.twitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import jp.norrato.jigtwi.android.util.TextUtil;

import twitter4j.URLEntity;

public final class AutoLinkEntity implements Comparable{
	private AutoLinkType type;
	private String text;
	private URLEntity urlEntity;
	/**
	 * Offsets into the source text, start inclusive and end exclusive, taken from group 1 of the
	 * match.
	 */
	private int start;
	private int end;

    public final int compareTo(Object o) {
    	AutoLinkEntity target = (AutoLinkEntity) o;
        // Example: starts 5 and 12 give -7, so the earlier entity sorts first.
        return this.start - target.start;
    }

	public AutoLinkEntity(AutoLinkType type, String text, URLEntity urlEntity, int start, int end) {
		this.type = type;
		this.text = text;
		this.urlEntity = urlEntity;
		this.start = start;
		this.end = end;

	}
	public AutoLinkType getType() {
		return type;
	}
	public String getText() {
		return text;
	}
	public URLEntity getUrlEntity() {
		return urlEntity;
	}
	public int getStart() {
		return start;
	}
	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return this.type + ": " + this.text + " / " + this.start + "," + this.end;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null || ! (o instanceof AutoLinkEntity) ) {
			return false;
		}
		AutoLinkEntity a = (AutoLinkEntity) o;
		// Only kind and text take part, so the same link at two positions counts as equal.
		if (a.type != this.type) { return false; }
		if (a.text != null && a.text.equals(this.text)) { return true; }
		// Covers the case where both texts are null.
		if (a.text == this.text) { return true; }
		return false;
	}

	@Override
	public int hashCode() {
		// equals と同じく種別とテキストから算出する
		return (type == null ? 0 : type.hashCode()) * 31 + (text == null ? 0 : text.hashCode());
	}

    /**
     * 文字列中の自動リンク対象のキーワードを抽出します
     */
    public static List extract(final String src, final URLEntity[] urlEntities, final boolean withDuplicate) {
    	List entities = new ArrayList();
    	for (AutoLinkType linkType : AutoLinkType.values()) {
    		Matcher m = linkType.match(src);
    		if (m == null) { continue; }
    		while(m.find()) {
        		// Group 1 is the link itself, so a delimiter matched before it is not part of the
        		// span.
        		String extractedText = m.group(1);

        		int start = m.start(1);

        		int end = m.end(1);

        		if (linkType == AutoLinkType.TEL) {
        			if (! TextUtil.isValidPhoneLength(extractedText)) { continue; }
        		} else if (linkType == AutoLinkType.URL) {
        			while(extractedText.endsWith(".")) {

        				extractedText = extractedText.substring(0, extractedText.length() - 1);
        				end--;
        			}
        			boolean findUrl = false;
        			if (urlEntities != null) {
        				for (URLEntity urlEntity : urlEntities) {
        					if (urlEntity.getURL().toString().equals(extractedText)) {
        						// The text becomes the display URL but the span stays that of the
        						// matched text, so end minus start need not equal the text length.
        						entities.add(new AutoLinkEntity(linkType, urlEntity.getDisplayURL(), urlEntity, start, end));
        						findUrl = true;
        						break;
        					}
        				}
        			}
        			if (findUrl) { continue; }
        		}

        		entities.add(new AutoLinkEntity(linkType, extractedText, null, start, end));
    		}
    	}
    	// The set keeps one entity per kind and text, and which position survives depends on
    	// HashSet order. The list order is lost until the sort below restores it.
    	if (! withDuplicate) {
    		Set set = new HashSet();
    		set.addAll(entities);
    		entities.clear();
    		entities.addAll(set);
    	}
    	Collections.sort(entities);
    	return entities;
    }

    public static String[] toTexts(final List entities) {
    	// A null list gives an empty array, and entities with null text are skipped.
    	if (entities == null) { return new String[] {}; }
    	List texts = new ArrayList();
    	for (AutoLinkEntity entity : (List< AutoLinkEntity>) entities) {
    		if (entity.text != null) {
    			texts.add(entity.text);
    		}
    	}
    	return (String[]) texts.toArray(new String[] {});
    }
}
