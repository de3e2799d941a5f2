/*
 * Shows the detail dialog for one timeline element and wires its footer and action buttons:
 * conversation, open in browser, reply, quote or share, retweet or delete, and favorite. onLoaded
 * reads the current tweet field to set each button's label and icon and to attach click handlers.
 * Most handlers either open a TweetSendingDialog or start a TweetActionTask. Retweet and favorite
 * actions change the button look before the task runs; onTweetError puts the look back and shows
 * an error dialog, while updateTweet swaps in the returned tweet, redraws from it and passes it to
 * the timeline. The confirmDialog field is shared by every confirmation and error popup, so each
 * new one replaces the reference to the previous one.
 */
package jp.norrato.jigtwi.android.tweetdetail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.compose.TweetType;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.timeline.ElementType;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TimelineUser;
import jp.norrato.jigtwi.android.timeline.TweetText;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.users.UserListType;
import jp.norrato.jigtwi.android.users.UsersTab;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.LinkClickableTextView;
import jp.norrato.jigtwi.android.view.StatusSelectListener;

import twitter4j.TwitterException;

/**
 * ツイート詳細ダイアログ。
 */
public final class TweetDetailDialog2 extends TweetDetailDialog {

	private Button conversationButton;
	
	private ImageButton twitbirdButton;
	
	/**
	 * フッタ用コンストラクタで生成されたか
	 */
	private boolean footerOnly = false;
	

	/**
	 * Its top icon is set from the favorite state in four places (onLoaded, its click handler,
	 * onTweetError and updateTweet), and all of them use the same attribute pair.
	 */
	Button favoriteButton;
	
	/**
	 * Holds the quote menu now on screen, so its item listener can close it after any choice.
	 */
	SubMenuDialog quoteMenu;

	Button quoteButton;
	
	/**
	 * Labelled from the tweet state at load; onTweetError and updateTweet relabel it after a
	 * retweet or delete-retweet.
	 */
	Button retweetButton;

	Button replyButton;

	/**
	 * Holds the reply menu now on screen, so its item listener can close it after any choice.
	 */
	SubMenuDialog replyMenu;

	/**
	 * フッタ表示
	 */
	protected LinkClickableTextView footerView;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param timeline
	 *            タイムライン
	 * @param account
	 *            アカウント
	 * @param tabIndex
	 *            タブインデックス
	 * @param element
	 *            ツイートセル
	 */
	public TweetDetailDialog2(final Context context, final TabViewHost timeline, final Account account, final int tabIndex, final TimelineElement element) {
		super(context, timeline, account, tabIndex, element);
	}

	/**
	 * フッタ用コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param timeline
	 *            タイムライン
	 * @param account
	 *            アカウント
	 * @param tabIndex
	 *            タブインデックス
	 * @param element
	 *            ツイートセル
	 * @param footerOnlyMarker
	 *            見ない
	 */
	public TweetDetailDialog2(final Context context, final TabViewHost timeline, final Account account, final int tabIndex, final TimelineElement element, final byte footerOnlyMarker) {
		// The byte argument is never read; it only selects this overload.
		super(context, timeline, account, tabIndex, element);
		// Set only after super returns, so a setupFooter call made before this point sees false;
		// the explicit call below then draws the retweet-count footer.
		this.footerOnly = true;
		setupFooter();
	}

	@Override
	protected final void setupFooter() {
		super.setupFooter();

		// Returns early when the layout has no such view, so nothing below runs.
		footerView = (LinkClickableTextView) findViewById(R.id.tweet_detail_footer_retweet);
		if (footerView == null) {
			return;
		}

		if (footerOnly) {

			// A null or empty count text leaves the footer's visibility untouched.
			String footerRetweetCountText = tweet.getFooterRetweetCountText(context);
			if (footerRetweetCountText != null && footerRetweetCountText.length() > 0) {
				footerView.setVisibility(View.VISIBLE);
				// The whole count text is passed as the keyword, so the entire text becomes one
				// tappable span.
				List footerTextElements = buildLinkSpans(footerRetweetCountText, new String[] { footerRetweetCountText });

				footerView.setItems(footerTextElements, true);
				footerView.enableSingleLine();
				StatusSelectListener l = new StatusSelectListener() {

					@Override
					public final void onStatusSelected(final TweetText tweetText) {
						// Opens a users tab listing who retweeted this tweet id, for the same
						// account and tab index, then closes the dialog.
						timeline.addTab(new UsersTab(account.getId(), tabIndex, context, UserListType.RETWEETED_BY,
								account, tweet.getTweetId()));
						dismiss();
					}
				};
				footerView.setOnItemClickListener(l);
			}
		} else {
			// Outside footer-only mode a footer appears only for retweets; other tweets hide it.
			if (tweet.isRT()) {
				String footerText = tweet.getFooterTweetDetailRetweet(account, context);
				String sender = tweet.getSender().getName();

				footerView.setVisibility(View.VISIBLE);
				// Only the sender's display name is a link; tapping it opens the user menu for the
				// sender's screen name, anchored on the footer view.
				List footerTextElements = buildLinkSpans(footerText, new String[] { sender });
				footerView.setItems(footerTextElements, true);
				footerView.enableSingleLine();

				StatusSelectListener l = new StatusSelectListener() {

					@Override
					public final void onStatusSelected(final TweetText tweetText) {
						showUserMenu(tweet.getSender().getScreenName(), tweet.getSender(), footerView);
					}
				};
				footerView.setOnItemClickListener(l);

			} else {
				footerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Splits the text into spans with the keywords marked, then inserts a retweet marker span at
	 * index 0 and a one-space span at index 1, shifting the parsed spans right. The list returned
	 * by parseWithKeywords must accept inserts at an index.
	 */
	private static List buildLinkSpans(final String text, final String[] key) {
		List footerTextElements = TweetText.parseWithKeywords(text, key);
		footerTextElements.add(0, TweetText.createRetweet());
		footerTextElements.add(1, new TweetText(" "));
		return footerTextElements;
	}

	@Override
	protected final void onLoaded() {
		conversationButton = (Button) findViewById(R.id.tweet_detail_conversation_button);

		// 会話ボタン
		boolean conversation = tweet.getType() == ElementType.STATUS
				&& (tweet.hasInReplyTo() || (tweet.isRT() && tweet.getInReplyToStatusId() > 0));
		// The conversation button shows only for status elements that reply to something, or for
		// retweets whose reply-to id is positive.
		if (!conversation) {
			conversationButton.setVisibility(View.GONE);
		} else {
			conversationButton.setVisibility(View.VISIBLE);
			conversationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Opens a conversation timeline tab seeded with this tweet, then closes the
					// detail dialog.
					timeline.addTab(new TweetTimeline(account.getId(), tabIndex, context, tweet));
					dismiss();
				}
			});
		}

		twitbirdButton = (ImageButton) findViewById(R.id.dialog_tweet_detail_twitbird_button);
		twitbirdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				String url = tweet.getTweetURL();
				// Hands the tweet URL to whatever app handles ACTION_VIEW; if none exists the
				// exception is only logged and the user sees nothing.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException anfex) {
					DebugLog.logException(anfex);
				}
			}
		});

		// お気に入りボタン
		favoriteButton = (Button) findViewById(R.id.tweet_detail_favorite_button);
		// Attribute 22 gives the favorited look and 21 the unfavorited look throughout this class;
		// ColoringCache resolves the index to a resource id.
		if (tweet.isFavorited()) {
			int stid = ColoringCache.getAttrResourceId(context, 22);
			favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
		} else {
			int stid = ColoringCache.getAttrResourceId(context, 21);
			favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
		}

		// 返信ボタン
		replyButton = (Button) findViewById(R.id.tweet_detail_reply_button);
		replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// For retweets buildReplyPrefix always returns null because it skips mention
				// collection, so retweets go straight to a single reply. For other tweets null
				// means no mentions beyond the sender and the own account.
				final String prefix = buildReplyPrefix(tweet, account.getScreenName());
				final String sender;
				// Replies to a retweet address the retweet user rather than the sender.
				if (tweet.isRT()) {
					sender = tweet.getRtUser().getScreenName();
				} else {
					sender = tweet.getSender().getScreenName();
				}

				if (prefix == null) {
					final TweetSendingDialog dialog = new TweetSendingDialog(context, timeline, account,
							"@" + sender + " ", TweetType.REPLY);
					dialog.setInReplyTo(tweet);
					// When the timeline is active, the composer opens only after the user taps YES
					// on a confirmation, which also closes this dialog; the confirmation closes
					// whichever button was tapped. The cast requires the context to be a
					// TabViewActivity. The same pattern repeats in each composer path below.
					if (timeline.isActive()) {
						confirmDialog = ((TabViewActivity) context).showConfirmDialog(new View.OnClickListener() {

							@Override
							public void onClick(final View v) {
								if (v.getTag().equals(DialogButton.YES.toString())) {
									timeline.setDialog(dialog);
									dialog.show();
									dismiss();
								}
								confirmDialog.dismiss();
							}
						});
						confirmDialog.show();
					} else {
						timeline.setDialog(dialog);
						dialog.show();
						dismiss();
					}
				} else {
					// Two choices: reply only to the author, or reply to the author plus every
					// collected mention.
					final List<SubMenuItem> items = new ArrayList<SubMenuItem>();
					items.add(new SubMenuItem(SelectionMode.SINGLE, context.getString(
							R.string.tweet_detail_reply_single, sender), R.drawable.sub_tweet_ic));
					items.add(new SubMenuItem(SelectionMode.ALL,
							context.getString(R.string.tweet_detail_reply_all),
							R.drawable.sub_tweetall_ic));

					final android.widget.AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(final AdapterView parent, final View view, final int pos,
								final long id) {
							DebugLog.verboseMark();
							// pos indexes the items list built above, so the menu must show the
							// items in that order.
							SubMenuPayload p = items.get(pos).getPayload();
							if (p == SelectionMode.ALL) {
								// The reply-all draft is the prefix plus a trailing space, e.g.
								// "@alice @bob ".
								final TweetSendingDialog dialog = new TweetSendingDialog(context, timeline,
										account, prefix + " ", TweetType.REPLY);
								dialog.setInReplyTo(tweet);
								if (timeline.isActive()) {
									confirmDialog = ((TabViewActivity) context).showConfirmDialog(new View.OnClickListener() {

										@Override
										public void onClick(final View v) {
											if (v.getTag().equals(DialogButton.YES.toString())) {
												timeline.setDialog(dialog);
												dialog.show();
												dismiss();
											}
											confirmDialog.dismiss();
										}
									});
									confirmDialog.show();
								} else {
									timeline.setDialog(dialog);
									dialog.show();
									dismiss();
								}
							} else if (p == SelectionMode.SINGLE) {
								final TweetSendingDialog dialog = new TweetSendingDialog(context, timeline,
										account, "@" + sender + " ", TweetType.REPLY);
								dialog.setInReplyTo(tweet);
								if (timeline.isActive()) {
									confirmDialog = ((TabViewActivity) context).showConfirmDialog(new View.OnClickListener() {

										@Override
										public void onClick(final View v) {
											if (v.getTag().equals(DialogButton.YES.toString())) {
												timeline.setDialog(dialog);
												dialog.show();
												dismiss();
											}
											confirmDialog.dismiss();
										}
									});
									confirmDialog.show();
								} else {
									timeline.setDialog(dialog);
									dialog.show();
									dismiss();
								}
							}
							// The menu closes after any choice, even when the user then declines
							// the confirmation.
							replyMenu.dismiss();
						}
					};

					// SubMenuDialog.isShown is a class-wide check, so a tap while any sub menu is
					// open does nothing.
					if (!SubMenuDialog.isShown()) {
						replyMenu = new SubMenuDialog(context, context
								.getString(R.string.tweet_detail_reply), items, listener, replyButton);
						replyMenu.show();
					}
				}
			}
		});

		// 引用ボタン
		quoteButton = (Button) findViewById(R.id.tweet_detail_quote_button);
		quoteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Menu order is RT, QT, URL, SHARE; the listener reads payloads by position.
				List<SubMenuItem> items = new ArrayList<SubMenuItem>();
				items.add(new SubMenuItem(ShareType.RT, context
						.getString(R.string.tweet_detail_quote_rt), R.drawable.sub_rt_ic));
				items.add(new SubMenuItem(ShareType.QT, context
						.getString(R.string.tweet_detail_quote_qt), R.drawable.sub_qt_ic));
				items.add(new SubMenuItem(ShareType.URL, context
						.getString(R.string.tweet_detail_quote_url), R.drawable.sub_url_ic));
				items.add(new SubMenuItem(ShareType.SHARE, context
						.getString(R.string.tweet_detail_quote_share), R.drawable.sub_share_ic));

				final android.widget.AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(final AdapterView parent, final View itemView, final int pos,
							final long id) {
						DebugLog.verboseMark();
						SubMenuPayload p = items.get(pos).getPayload();
						if (p == ShareType.RT) {
							// protectedUser comes from the parent class; RT, QT and SHARE are
							// refused with an OK-only dialog for such tweets, while URL is
							// allowed.
							if (protectedUser) {
								String title = context.getString(R.string.dialog_title_confirm);
								String message = context.getString(R.string.dialog_message_quote);
								confirmDialog = DialogFactory.newOkDialog(context, title, message, null);
								confirmDialog.show();
							} else {
								// The quoted name is the retweet user for retweets, else the
								// sender.
								String sender = tweet.getSender().getScreenName();
								if (tweet.isRT()) {
									sender = tweet.getRtUser().getScreenName();
								}

								// The draft starts with a space, then "RT @name: " and the quote
								// text, e.g. " RT @alice: hello"; unlike QT, it is not linked
								// through setInReplyTo.
								final TweetSendingDialog dialog = new TweetSendingDialog(context, timeline,
										account, " RT @" + sender + ": " + tweet.getQuoteText(), TweetType.RT);
								if (timeline.isActive()) {
									confirmDialog = ((TabViewActivity) context).showConfirmDialog(new View.OnClickListener() {

										@Override
										public void onClick(final View v) {
											if (v.getTag().equals(DialogButton.YES.toString())) {
												timeline.setDialog(dialog);
												dialog.show();
												dismiss();
											}
											confirmDialog.dismiss();
										}
									});
									confirmDialog.show();
								} else {
									timeline.setDialog(dialog);
									dialog.show();
									dismiss();
								}
							}
						} else if (p == ShareType.QT) {
							if (protectedUser) {
								String title = context.getString(R.string.dialog_title_confirm);
								String message = context.getString(R.string.dialog_message_quote);
								confirmDialog = DialogFactory.newOkDialog(context, title, message, null);
								confirmDialog.show();
							} else {
								String sender = tweet.getSender().getScreenName();
								if (tweet.isRT()) {
									sender = tweet.getRtUser().getScreenName();
								}

								final TweetSendingDialog dialog = new TweetSendingDialog(context, timeline,
										account, " QT @" + sender + ": " + tweet.getQuoteText(),
										TweetType.QT);
								// A QT draft is linked to the original through setInReplyTo.
								dialog.setInReplyTo(tweet);
								if (timeline.isActive()) {
									confirmDialog = ((TabViewActivity) context).showConfirmDialog(new View.OnClickListener() {

										@Override
										public void onClick(final View v) {
											if (v.getTag().equals(DialogButton.YES.toString())) {
												timeline.setDialog(dialog);
												dialog.show();
												dismiss();
											}
											confirmDialog.dismiss();
										}
									});
									confirmDialog.show();
								} else {
									timeline.setDialog(dialog);
									dialog.show();
									dismiss();
								}
							}
						} else if (p == ShareType.URL) {
							// Only the tweet URL is drafted, after a leading space, with type
							// TWEET_URL.
							final TweetSendingDialog dialog = new TweetSendingDialog(context, timeline, account,
									" " + tweet.getURL(), TweetType.TWEET_URL);
							if (timeline.isActive()) {
								confirmDialog = ((TabViewActivity) context).showConfirmDialog(new View.OnClickListener() {

									@Override
									public void onClick(final View v) {
										if (v.getTag().equals(DialogButton.YES.toString())) {
											timeline.setDialog(dialog);
											dialog.show();
											dismiss();
										}
										confirmDialog.dismiss();
									}
								});
								confirmDialog.show();
							} else {
								timeline.setDialog(dialog);
								dialog.show();
								dismiss();
							}
						} else if (p == ShareType.SHARE) {
							if (protectedUser) {
								String title = context.getString(R.string.dialog_title_confirm);
								String message = context.getString(R.string.dialog_message_quote_share);
								confirmDialog = DialogFactory.newOkDialog(context, title, message, null);
								confirmDialog.show();
							} else {
								// The shared plain text is the formatted name line, a newline, the
								// quote text, a blank line and the tweet URL.
								final Intent intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");

								TimelineUser sender = tweet.getSender();
								if (tweet.isRT())
									sender = tweet.getRtUser();

								intent
										.putExtra(android.content.Intent.EXTRA_TEXT, getContext().getString(
												R.string.tweet_detail_quote_share_text, sender.getName(),
												sender.getScreenName())
												+ "\n"
												+ tweet.getQuoteText()
												+ "\n\n"
												+ tweet.getURL());
								// With no app to receive the share, the failure is only logged.
								try {
									getContext().startActivity(intent);
								} catch (final ActivityNotFoundException anfex) {
									DebugLog.logException(anfex);
								}
							}
						}
						quoteMenu.dismiss();
					}
				};

				if (!SubMenuDialog.isShown()) {
					quoteMenu = new SubMenuDialog(context, getContext().getString(
							R.string.tweet_detail_quote), items, listener, quoteButton);
					quoteMenu.show();
				}
			}
		});

		// 多目的ボタン
		retweetButton = (Button) findViewById(R.id.tweet_detail_multi_button);
		// The label starts as retweet, and the checks below may overwrite it; the own-tweet check
		// runs last, so it wins. For example, an own non-retweet ends with the delete text and
		// attribute 20 even when isRetweetedByMe is true.
		retweetButton.setText(context.getString(R.string.tweet_detail_retweet));

		// RT済ならRTボタンのテキスト切り替え
		if (tweet.isRetweetedByMe()) {
			retweetButton.setText(context.getString(R.string.tweet_detail_delete_retweet));
			int stid = ColoringCache.getAttrResourceId(context, 28);
			retweetButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
		}
		
		// 自分のツイート時の処理

		if (tweet.isOwner()) {
			if (!tweet.isRT()) {
				int stid = ColoringCache.getAttrResourceId(context, 20);
				retweetButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
				retweetButton.setText(context.getString(R.string.tweet_detail_delete));
			} else {
				int stid = ColoringCache.getAttrResourceId(context, 28);
				retweetButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
				retweetButton.setText(context.getString(R.string.tweet_detail_delete_retweet));
			}
		}

		View.OnClickListener retweetListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The confirmation message is chosen on each click from the tweet's current owner
				// and retweet flags.
				String message = getContext().getString(R.string.tweet_detail_dialog_alert_retweet);
				if (tweet.isOwner()) {
					if (!tweet.isRT()) {
						message = getContext().getString(R.string.tweet_detail_dialog_alert_delete_tweet);
					} else {
						message = getContext().getString(R.string.tweet_detail_dialog_alert_delete_retweet);
					}
				}

				final View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// Only YES acts. Retweet and delete-retweet change the button look before
						// the task runs, and onTweetError restores it if the request fails; a
						// plain delete changes nothing until the task ends.
						if (v.getTag().equals(DialogButton.YES.toString())) {
							if (tweet.isOwner()) {
								if (!tweet.isRT()) {
									new TweetActionTask(account, tweet, TweetDetailDialog2.this, context, TweetAction.DELETE).execute();
								} else {
									int stid = ColoringCache.getAttrResourceId(context, 29);
									retweetButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
									retweetButton.setText(getContext().getString(R.string.tweet_detail_retweet));
									new TweetActionTask(account, tweet, TweetDetailDialog2.this, context, TweetAction.DELETE_RETWEET).execute();
								}
							} else {
								int stid = ColoringCache.getAttrResourceId(context, 28);
								retweetButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
								retweetButton.setText(getContext().getString(
										R.string.tweet_detail_delete_retweet));
								new TweetActionTask(account, tweet, TweetDetailDialog2.this, context, TweetAction.RETWEET).execute();
							}
						}
					}
				};
				confirmDialog = DialogFactory.newConfirmDialog(context, message, listener);
				confirmDialog.show();
			}
		};

		// The handler is chosen once here from the load-time state: a tweet already retweeted by
		// the user always gets the delete-retweet confirmation, regardless of the owner checks
		// above.
		View.OnClickListener clickListener = retweetListener;

		if (tweet.isRetweetedByMe()) {
			clickListener = new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					View.OnClickListener listener = new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							if (v.getTag().equals(DialogButton.YES.toString())) {
								int stid = ColoringCache.getAttrResourceId(context, 29);
								retweetButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
								retweetButton.setText(getContext().getString(R.string.tweet_detail_retweet));
								new TweetActionTask(account, tweet, TweetDetailDialog2.this, context, TweetAction.DELETE_RETWEET).execute();
							}
						}
					};

					String msg = context.getString(R.string.tweet_detail_dialog_alert_delete_retweet);
					confirmDialog = DialogFactory.newConfirmDialog(context, msg, listener);
					confirmDialog.show();
				}
			};
		}

		retweetButton.setOnClickListener(clickListener);

		// お気に入りボタンの処理
		favoriteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The icon flips at once from the current flag and the matching task starts; the
				// flag itself changes only when updateTweet receives the returned tweet.
				if (!tweet.isFavorited()) {
					int stid = ColoringCache.getAttrResourceId(context, 22);
					favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
					new TweetActionTask(account, tweet, TweetDetailDialog2.this, context, TweetAction.FAVORIRE).execute();
				} else {
					int stid = ColoringCache.getAttrResourceId(context, 21);
					favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
					new TweetActionTask(account, tweet, TweetDetailDialog2.this, context, TweetAction.DESTROY_FAVORITE).execute();
				}
			}
		});
	}

	@Override
	protected final void recycleThumbnail() {
		// nop
	}

	@Override
	public final int getLayoutId() {
		// The layout must contain every view id looked up in onLoaded, because those lookups are
		// used without null checks.
		return R.layout.dialog_tweet_detail;
	}

	/**
	 * 返信接頭辞を構築する。
	 * 
	 * @param element
	 *            ツイートセル
	 * @param myScreenName
	 *            自身のscreen_name
	 * @return 返信接頭辞
	 */
	public static String buildReplyPrefix(final TimelineElement element, final String myScreenName) {

		// screen_name の構築
		String prefix = "@";
		// Without a sender the prefix is a bare "@", which has no trailing space and so never
		// matches the duplicate check below.
		if (element.getSender() != null) {
			prefix = "@" + element.getSender().getScreenName() + " ";
		}

		// リンクからメンションを抜き出す
		int addedMentionCount = 0;
		// Retweets skip mention collection entirely, so they always return null.
		if (!element.isRT()) {
			String[] names = element.getLinks();
			if (names != null && names.length > 0) {
				for (int i = 0; i < names.length; i++) {
					// Only links that begin with "@" count as mentions; all other links are passed
					// over.
					if (names[i].indexOf("@") == 0) {
						String preName = names[i].substring(1);
						// A mention is skipped if it is the own account, or if "@" plus the name
						// and a space already occurs in the prefix. This drops duplicates and the
						// sender, who is already at the front.
						if (!preName.equals(myScreenName)
								&& prefix.indexOf("@" + preName + " ") < 0) {
							addedMentionCount++;
							prefix += names[i] + " ";
						}
					}
				}
			}
		}

		// Example: sender alice, own name me, links ["@bob", "@me", "@alice", "@bob"] build
		// "@alice @bob " with one added mention, returned trimmed as "@alice @bob". Links naming
		// only the sender or the own account give null.
		if (addedMentionCount == 0) {
			// メンションが無ければnull
			prefix = null;
		}

		// The trim only drops the space left after the last name.
		return prefix != null ? prefix.trim() : prefix;
	}

	@Override
	protected final void onTweetError(final TwitterException tex, final TweetAction action) {
		// errMsg is a base message per action, with a detail message appended when the error is
		// recognized.
		String errMsg = "";
		if (action == TweetAction.FAVORIRE) {
			// Undoes the favorited look set by the click handler before the request.
			int stid = ColoringCache.getAttrResourceId(context, 21);
			favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
			errMsg = context.getString(R.string.tweet_detail_dialog_error_favorite);
			// An already-favorited error counts as success: the tweet is marked favorited and
			// passed through updateTweet, the dialog closes, and no error dialog appears.
			if (TwitterHelper.hasMessage(tex, "already favorited")) {
				errMsg = context.getString(R.string.tweet_detail_toast_already_favorited);
				((TabViewActivity) context).showTitleMessage(errMsg);
				tweet.setFavorited(true);
				updateTweet(tweet, action);
				dismiss();
				return;
			} else if (TwitterHelper.hasMessage(tex, "blocked")) {
				errMsg += context.getString(R.string.tweet_detail_dialog_error_favorite_blocked);
			} else if (TwitterHelper.isStatusNotFound(tex)) {
				errMsg += context.getString(R.string.tweet_detail_dialog_error_not_found);
			}
		} else if (action == TweetAction.DESTROY_FAVORITE) {
			// Undoes the unfavorited look set by the click handler before the request.
			int stid = ColoringCache.getAttrResourceId(context, 22);
			favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
			errMsg = context.getString(R.string.tweet_detail_dialog_error_destroy_favorite);
			if (TwitterHelper.isStatusNotFound(tex)) {
				errMsg += context
						.getString(R.string.tweet_detail_dialog_error_already_destroy_favorite);
			}
		} else if (action == TweetAction.RETWEET) {
			// Restores the retweet look that the click handler replaced before the request.
			int stid = ColoringCache.getAttrResourceId(context, 29);
			retweetButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
			retweetButton.setText(getContext().getString(R.string.tweet_detail_retweet));

			errMsg = context.getString(R.string.tweet_detail_dialog_error_retweet);
			if (TwitterHelper.hasMessage(tex, "already")) {
				errMsg += context.getString(R.string.tweet_detail_dialog_error_allready_retweeted);
			} else if (TwitterHelper.isStatusNotFound(tex)) {
				errMsg += context.getString(R.string.tweet_detail_dialog_error_not_found);
			} else if (TwitterHelper.hasMessage(tex, "b029ad3d-1cff9a67")) {
				errMsg += context.getString(R.string.tweet_detail_dialog_error_allready_retweeted);
			} else {
				errMsg += context.getString(R.string.tweet_detail_dialog_error_allready_retweeted);
			}
		} else if (action == TweetAction.DELETE_RETWEET) {
			// Restores the delete-retweet look that the click handler replaced before the request.
			int stid = ColoringCache.getAttrResourceId(context, 28);
			retweetButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
			retweetButton.setText(getContext().getString(R.string.tweet_detail_delete_retweet));

			errMsg = context.getString(R.string.tweet_detail_dialog_error_destroy_retweet);
			if (TwitterHelper.isStatusNotFound(tex)) {
				errMsg += context.getString(R.string.tweet_detail_dialog_error_allready_destroy_retweet);
			}
		} else if (action == TweetAction.DELETE) {
			// There is no button look to restore, because the delete path leaves the button
			// unchanged before the task.
			errMsg = context.getString(R.string.tweet_detail_dialog_error_delete);

			if (TwitterHelper.isStatusNotFound(tex)) {
				errMsg += context.getString(R.string.tweet_detail_dialog_error_not_found);
			}
		}

		View.OnClickListener l = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				confirmDialog.dismiss();
			}
		};

		// Replaces confirmDialog with the error dialog; its only button closes it.
		confirmDialog = DialogFactory.newErrorDialog(context, errMsg, l);
		confirmDialog.show();
	}

	@Override
	protected final void updateTweet(final TimelineElement modifiedTweet, final TweetAction tweetAction) {
		// The dialog now works on the returned element, so later clicks and redraws read its
		// flags.
		tweet = modifiedTweet;
		// Redraws the favorite icon from the returned state; the dialog stays open after favorite
		// changes.
		if (tweetAction == TweetAction.FAVORIRE || tweetAction == TweetAction.DESTROY_FAVORITE) {
			if (tweet.isFavorited()) {
				int stid = ColoringCache.getAttrResourceId(context, 22);
				favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
			} else {
				int stid = ColoringCache.getAttrResourceId(context, 21);
				favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
			}
		} else if (tweetAction == TweetAction.RETWEET || tweetAction == TweetAction.DELETE_RETWEET) {
			// Retweet state drives both the icon and the label, and the dialog then closes.
			if (tweet.isRetweetedByMe()) {
				int stid = ColoringCache.getAttrResourceId(context, 28);
				retweetButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
				retweetButton.setText(getContext().getString(R.string.tweet_detail_delete_retweet));
			} else {
				int stid = ColoringCache.getAttrResourceId(context, 29);
				retweetButton.setCompoundDrawablesWithIntrinsicBounds(0, stid, 0, 0);
				retweetButton.setText(getContext().getString(R.string.tweet_detail_retweet));
			}
			dismiss();
		}
		// Every action's result is passed to the timeline; a delete then closes the dialog.
		timeline.appendTimeline(tweet, tweetAction);

		if (tweetAction == TweetAction.DELETE) {
			dismiss();
		}
	}
}
