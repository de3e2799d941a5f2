/*
 * Holds the recipient and text of one direct message for the send task. The id and screen name are
 * read from the stored User on each call, and an id of zero or less counts as invalid.
 */
package jp.norrato.jigtwi.android.compose;

import twitter4j.User;

public final class DirectMessageRequest {
    /** Twitter の宛先. */
    private User user;

    /** メッセージ. */
    private String text;
    
    public DirectMessageRequest(User user, String text) {
        this.user = user;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public long getUserId() {
        return user.getId();
    }

    public String getScreenName() {
        return user.getScreenName();
    }
    
    public boolean hasValidId() {
        return getUserId() > 0;
    }
}
