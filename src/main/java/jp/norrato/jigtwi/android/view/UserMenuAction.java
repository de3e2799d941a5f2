/*
 * Payloads for the user popup menu entries. LinkHandler2 tells menu clicks apart by comparing
 * these constants by identity.
 */
package jp.norrato.jigtwi.android.view;

import jp.norrato.jigtwi.android.menu.SubMenuPayload;

/**
 * The user menu actions
 */
public enum UserMenuAction implements SubMenuPayload {
    
    SHOW_TL,
    SHOW_PROFILE,
    SEND_TWEET,
    SEND_DM,
    SEARCH_TO_USER_TWEET,
}
