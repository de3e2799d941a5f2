/*
 * Forwards a link tapped in the profile description to the profile's processLink with its entity
 * type and text. It passes no expanded or original URL, and uses the description's text view as
 * the anchor.
 */
package jp.norrato.jigtwi.android.profile;

import jp.norrato.jigtwi.android.timeline.TweetText;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import jp.norrato.jigtwi.android.view.StatusSelectListener;

final class TabDescriptionLinkListener implements StatusSelectListener {
    final TabProfile profile;
    final LinkClickableTextView textView;

    TabDescriptionLinkListener(TabProfile tabProfile, LinkClickableTextView linkClickableTextView) {
        this.profile = tabProfile;
        this.textView = linkClickableTextView;
    }

    @Override
    public final void onStatusSelected(TweetText status) {
        this.profile.processLink(status.getEntityType(), status.getText(), null, null, this.textView);
    }
}
