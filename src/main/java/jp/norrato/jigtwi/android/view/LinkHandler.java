package jp.norrato.jigtwi.android.view;

import android.view.View;

import jp.norrato.jigtwi.android.twitter.AutoLinkType;

/**
 * Opens a tapped link of a text: a URL, an @user, a #hashtag or a phone number.
 */
public interface LinkHandler {
    /**
     * @param type the kind of link
     * @param text the link text as shown
     * @param expandedUrl the expanded URL of a URL link, or null
     * @param originalUrl the URL as written in the tweet, or null
     * @param anchorView the view the link was tapped in
     */
    void processLink(AutoLinkType type, String text, String expandedUrl, String originalUrl,
            View anchorView);
}
