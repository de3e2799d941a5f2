/*
 * Names each dialog button; factories use ordinal as view id, name as tag.
 */
package jp.norrato.jigtwi.android.view;

public enum DialogButton {

	YES,
	NO,
	OK,
	TWEET,
	MAIL,
	TERMS,
	TERMS_AGREE,
	JIGTWI_VER_CHECK,
	JIGTWI_VER_UP,
	JIGTWI_TERMS,
	JIGTWI_PRIVACY,
	LICENSE,
	CLOSE,
	CANCEL,
	UPDATE_NOW,
	UPDATE_LATER,
	UPDATE_SKIP;
}
