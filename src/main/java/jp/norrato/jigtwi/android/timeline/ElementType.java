package jp.norrato.jigtwi.android.timeline;

/**
 * The kind of content held by a timeline element.
 */
public enum ElementType {
	STATUS,
	DIRECT_MESSAGE,
	BLANK
	;
}
