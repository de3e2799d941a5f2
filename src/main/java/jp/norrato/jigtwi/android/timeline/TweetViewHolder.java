package jp.norrato.jigtwi.android.timeline;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norrato.jigtwi.android.view.LinkClickableTextView;

/**
 * The views of one timeline row, kept as the row's tag by TweetAdapter.
 */
final class TweetViewHolder {
	/**
	 * The colour scheme id the row was inflated for.
	 */
	int position;
	TweetRowType rowType;
	/**
	 * The balloon style id last applied to contentView.
	 */
	int appliedStyleId;

	// blank row
	View actionBar;
	View footer;
	View divider;
	TextView countView;

	// tweet row
	View rowView;
	ImageView avatar;
	ImageView secondAvatar;
	View contentView;
	LinkClickableTextView textView;
	LinkClickableTextView quotedTextView;
	TextView nameView;
	TextView timeView;
	ImageView replyIcon;
	ImageView retweetIcon;
	ImageView favoriteIcon;
	ImageView lockIcon;
	View menu;
	CheckBox checkBox;
	ImageView thumbnail;
}
