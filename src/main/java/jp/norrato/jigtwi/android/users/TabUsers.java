/*
 * A tab page that lists Twitter users of one kind (following, followers, list members, a user
 * search or retweeters), driven by the `UsersTab` state held in `tabInfo`. `setupContent` wires
 * the title, the back button, a "load next" footer and the list adapter. It reuses the adapter
 * stored in the tab state so a rebuilt page keeps its rows, and it runs `InitialUsersTask` only
 * when that adapter is empty. The load tasks receive this page together with the shared tab state.
 * The public footer methods switch the footer between its loading, idle and hidden looks. Tapping
 * a row opens a sub-menu whose actions open timelines, profiles, tweet or DM dialogs, a "to:"
 * search, or removal from a list.
 */
package jp.norrato.jigtwi.android.users;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabPage;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.TabViewHost;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.compose.DirectMessageDialog;
import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.compose.TweetType;
import jp.norrato.jigtwi.android.dl_img.BackgroundImageTask;
import jp.norrato.jigtwi.android.lists.ListActionListener;
import jp.norrato.jigtwi.android.lists.ListMemberAction;
import jp.norrato.jigtwi.android.lists.UserListMemberTask;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.profile.ProfileLoadingDialog;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.DummyUser;
import jp.norrato.jigtwi.android.twitter.TwitterHelper;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ListScrollController;
import jp.norrato.jigtwi.android.view.ProgressDialog2;
import jp.norrato.jigtwi.android.view.ScrollPositionHandler;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TabUsers extends TabPage implements ScrollPositionHandler {

	private TextView titleView;
	private Button backButton;
	/**
	 * Cast of `tabInfo`, assigned in `setupContent`. It is the same object handed to the load
	 * tasks, so cursor, ids and adapter are shared with them.
	 */
	UsersTab tabState;
	private LayoutInflater inflater;
	ListView listView;
	/**
	 * The same instance is also stored in the tab state, which lets it outlive this view.
	 */
	UserListAdapter listAdapter;
	private View footerView;
	private LinearLayout nextLoadLayout;
	private TextView pullText;
	private ImageView pullImage;
	private ProgressBar pullProgress;
	/**
	 * Assigned only when no `SubMenuDialog` is already showing.
	 */
	SubMenuDialog menuDialog;
	AppDialog deleteConfirmDialog;
	/**
	 * Shared by several nested listeners. Each dismiss reads the field when the click happens, so
	 * showing a new popup replaces the reference the older listeners would dismiss.
	 */
	AppDialog popupDialog;
	
	public TabUsers(Context context) {
		super(context);
	}

	public TabUsers(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TabUsers(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public final void loadImage() {
		// Runs only when the picture-background preference is on. It uses the tab's user, or the
		// account when the tab has no user.
		if (AppPreferences.isPictureBackground()) {
			UsersTab userTab = (UsersTab)tabInfo;
			// List members of someone else's list get no background image
			if (userTab.getType3() == UserListType.LIST_MEMBER && userTab.getUserList().getUserId() != getAccount().getId())
				return;
			// This reads `tabState`, so it relies on `setupContent` having assigned it, which it
			// does before calling here.
			new BackgroundImageTask(this, tabState.getUser() == null ? getAccount() : tabState.getUser()).execute();
		}			
	}
	
	@Override
	public final void setupContent() {
		// Must come first, because `loadImage` and every listener below read `tabState`.
		tabState = (UsersTab)tabInfo;
		loadImage();
		titleView = (TextView)findViewById(R.id.tab_users_title_view);
		// The title depends on the list type. Following and follower show the user's screen name,
		// list members show the list's full name, and search shows the query. Any other type
		// leaves the layout's default text.
		if (tabState.getType3() == UserListType.FOLLOWING) {
			final String title = getContext().getString(R.string.tab_users_bar_following, tabState.getUser().getScreenName());
			titleView.setText(title);
		}
		else if (tabState.getType3() == UserListType.FOLLOWER) {
			final String title = getContext().getString(R.string.tab_users_bar_follower, tabState.getUser().getScreenName());
			titleView.setText(title);
		}
		else if (tabState.getType3() == UserListType.LIST_MEMBER) {
			final String title = getContext().getString(R.string.tab_users_bar_list_member, tabState.getUserList().getFullName());
			titleView.setText(title);
		}
		else if (tabState.getType3() == UserListType.SEARCH) {
			final String title = getContext().getString(R.string.tab_users_bar_search, tabState.getSearchQuery());
			titleView.setText(title);
		}
		else if (tabState.getType3() == UserListType.RETWEETER) {
			final String title = getContext().getString(R.string.tab_users_bar_retweeter);
			titleView.setText(title);
		}
		backButton = (Button)findViewById(R.id.tab_users_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The page is closed only when it is hosted by a `TabViewActivity`; otherwise the
				// tap does nothing.
				if (context instanceof TabViewActivity)
					((TabViewActivity)context).closeTabPage(v);
			}
		});
		listView = (ListView)findViewById(R.id.tab_users_user_list_view);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.tab_users_footer, null);
		AppPreferences.applyTextSize(context, footerView);
		// The footer is stored in the tab state so the load tasks can reach it.
		tabState.setFooterView(footerView);
		nextLoadLayout = (LinearLayout)footerView.findViewById(R.id.next_load_layout);
		nextLoadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				final Twitter twitter = getTwitter();
				// List members and search always page with `MoreUsersTask`. Following and follower
				// use `PendingUsersTask` while the tab state still holds ids, and switch to
				// `MoreUsersTask` once the id array is empty.
				if (tabState.getType3() == UserListType.LIST_MEMBER || tabState.getType3() == UserListType.SEARCH)
					new MoreUsersTask(listView, tabState, twitter, TabUsers.this).execute();
				else {
					if (tabState.getIds().length > 0)
						new PendingUsersTask(listView, tabState, twitter, TabUsers.this).execute();
					else
						new MoreUsersTask(listView, tabState, twitter, TabUsers.this).execute();
				}
			}
		});
		// For a restored adapter that has rows, cursor 0 with no ids left is treated as the end of
		// the list, so the footer is hidden at once.
		if (tabState.getAdapter() != null && tabState.getAdapter().getCount() > 0 && tabState.getCursor() == 0 && tabState.getIds().length == 0)
			hideNextLoad();
		pullText = (TextView)footerView.findViewById(R.id.pull_to_next_load_text);
		pullImage = (ImageView)footerView.findViewById(R.id.pull_to_next_load_image);
		pullProgress = (ProgressBar)footerView.findViewById(R.id.pull_to_next_load_progress);
		// The footer is added before `setAdapter` further down, which older ListView versions
		// require. Passing false makes it unselectable.
		listView.addFooterView(footerView, null, false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressWarnings("unchecked")
			public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
				// Saves the scroll state before the menu opens.
				onStopPage();
				DebugLog.verbose(view, Integer.valueOf(position), Long.valueOf(id));
				// The footer sits after the rows, so a tapped row's position is also its index in
				// the adapter.
				final User user = (User)listAdapter.getItem(position);
				DebugLog.verbose(user);
				final String screenName = user.getScreenName();
				showUserMenu(screenName, user, view);
			}
		});
		listAdapter = ((UsersTab)tabInfo).getAdapter();
		if (listAdapter == null) {
			// `ownList` is true when the tab's `id2` equals the listed user's id; a tab with no
			// user is never own.
			final boolean ownList = tabState.getUser() != null && tabInfo.getId2() == tabState.getUser().getId();
			listAdapter = new UserListAdapter(context, ownList);
			((UsersTab)tabInfo).setAdapter(listAdapter);			
		}
		listView.setAdapter(listAdapter);
		// Only an empty adapter triggers a network load, so a restored page shows its cached rows
		// without refetching.
		if (listAdapter.getCount() == 0) {
			final ErrorListener errorHandler = new ErrorListener() {
				@Override
				public final void onError(final TwitterException e) {
					final String defaultLabel = context.getString(R.string.tab_users_get_error);
					String errorMsg = defaultLabel;
					// The message is the default label plus at most one suffix. A rate-limit note
					// is added only on the retweeter tab; otherwise not-authorized is checked,
					// then user-not-found.
					if (TwitterHelper.isRateLimited(e) && tabState.getType3() == UserListType.RETWEETER) {
						final String requestLabel = getString(R.string.tab_users_bar_retweeter_api_limit_name);
						errorMsg += TwitterHelper.getRateLimitMessage(context, e, requestLabel);
					}
					else if (TwitterHelper.isNotAuthorized(e))
						errorMsg += context.getString(R.string.tab_users_get_error_not_authorized);
					else if (TwitterHelper.isUserNotFound(e))
						errorMsg += getContext().getString(R.string.action_list_error_not_found);
					final View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupDialog.dismiss();
						}
					};
					popupDialog = DialogFactory.newErrorDialog(context, errorMsg, listener);
					popupDialog.show();
				}
			};
			new InitialUsersTask(listView, tabState, getTwitter(), this, errorHandler).execute();
		}
	}
	
	/**
	 * The four user actions are always offered. A fifth, delete-from-list, appears only on a
	 * list-member tab whose `id2` equals the list owner's id. Menu positions map straight onto
	 * `items`, so the order of the adds is the order of the rows.
	 */
	protected final void showUserMenu(final String screenName, final User user, final View view) {
		List<SubMenuItem> items = new ArrayList<SubMenuItem>();
		items.add(new SubMenuItem(UserMenuAction.SHOW_TL, context.getString(R.string.usersubmenu_timeline, screenName), R.drawable.sub_home_ic));
		items.add(new SubMenuItem(UserMenuAction.SHOW_PROFILE, context.getString(R.string.usersubmenu_profile, screenName), R.drawable.sub_prof_ic));
		items.add(new SubMenuItem(UserMenuAction.SEND_TWEET, context.getString(R.string.usersubmenu_tweet, screenName), R.drawable.sub_tweet_ic));
		items.add(new SubMenuItem(UserMenuAction.SEARCH_TO_USER_TWEET, context.getString(R.string.usersubmenu_search_tweet, screenName), R.drawable.sub_sear_ic));
		final Account account = getAccount();
		// This is the tab's `id2`, not the tapped user's id; the tapped user travels separately as
		// `user`.
		final long userId = tabInfo.getId2();
		if (((UsersTab)tabInfo).getType3() == UserListType.LIST_MEMBER && // Our own List
				userId == ((UsersTab)tabInfo).getUserList().getUserId())
			items.add(new SubMenuItem(UserMenuAction.DELETE_FROM_LIST, context.getString(R.string.action_delete_from_list, screenName), R.drawable.sub_listdelete_ic));
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.verboseMark();
				SubMenuItem item = items.get(position);
				final SubMenuPayload action = item.getPayload();
				if (action == UserMenuAction.SHOW_TL) {
					// A muted user gets an unmute dialog instead of a new timeline tab.
					if (MuteEntry.isUserMuted(context, userId, user)) {
						MuteEntry.createUnmuteDialogForDialog((Dialog)null, context, (TabViewHost)tabHost, tabInfo.getType(), userId, user).show();
					}
					else {
						tabHost.addTab(new TweetTimeline(userId, tabInfo.getType(), context, TimelineType.USER_TL, user));
					}
					menuDialog.dismiss();
				}
				else if (action == UserMenuAction.SHOW_PROFILE) {
					menuDialog.dismiss();
					new ProfileLoadingDialog(context, tabHost, account, tabInfo.getType(), user).show();
				}
				else if (action == UserMenuAction.SEND_TWEET) {
					menuDialog.dismiss();
					// The dialog is built before the branch so both paths show the same instance.
					// While the host is active, a confirmation comes first, and only YES shows the
					// dialog.
					final TweetSendingDialog tweetDialog = new TweetSendingDialog(getContext(), tabHost, account, "@" + screenName + " ", TweetType.TO_USER);
					if (tabHost.isActive()) {
						popupDialog = ((TabViewActivity)context).showConfirmDialog(
								new View.OnClickListener() {
									public void onClick(View v) {
										if (v.getTag().equals(DialogButton.YES.toString())) {
											tabHost.setDialog(tweetDialog);
											tweetDialog.show();
										}
										popupDialog.dismiss();
									}
								}
						);
						popupDialog.show();
					}
					else {
						tabHost.setDialog(tweetDialog);
						tweetDialog.show();
					}
				}
				else if (action == UserMenuAction.SEND_DM) {
					menuDialog.dismiss();
					final DirectMessageDialog dmDialog = new DirectMessageDialog(context, tabHost, account, new DummyUser(screenName));
					// When the host is paused, a confirmation comes first. On YES, `showMenu2`
					// runs before the DM dialog is registered and shown.
					if (tabHost.isPaused()) {
						popupDialog = ((TabViewActivity)context).showDmSendConfirm(
								new View.OnClickListener() {
									public void onClick(View v) {
										if (v.getTag().equals(DialogButton.YES.toString())) {
											tabHost.showMenu2();
											tabHost.setDialog(dmDialog);
											dmDialog.show();
										}
										popupDialog.dismiss();
									}
								}
						);
						popupDialog.show();
					}
					else {
						tabHost.setDialog(dmDialog);
						dmDialog.show();
					}
				}
				else if (action == UserMenuAction.DELETE_FROM_LIST) {
					String message = getContext().getString(R.string.action_delete_from_list_confirm, screenName);
					deleteConfirmDialog = DialogFactory.newConfirmDialog(getContext(), message, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only YES acts. It shows a progress dialog and starts
							// `UserListMemberTask` to remove `user.getId()` from the tab's list.
							if (v.getTag().equals(DialogButton.YES.toString())) {
								final ProgressDialog2 progressDialog = new ProgressDialog2(context, getContext().getString(R.string.progress_delete_from_list));
								progressDialog.show();
								
								ListActionListener listener = new ListActionListener() {
									@Override
									public void onError(TwitterException e) {
										progressDialog.dismiss();
										// A null exception only closes the progress dialog.
										// Otherwise the error dialog adds a not-found note when
										// that applies.
										if (e != null) {
											String message = getContext().getString(R.string.action_delete_from_list_error);
											if (TwitterHelper.isUserNotFound(e))
												message += getContext().getString(R.string.action_list_error_not_found);
											if (message != null) {
												final View.OnClickListener listener = new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														popupDialog.dismiss();
													}
												};
												popupDialog = DialogFactory.newErrorDialog(context, message, listener);
												popupDialog.show();
											}
										}
									}
								};
								new UserListMemberTask(getAccount(), ((UsersTab)tabInfo).getUserList().getId(), user.getId(), context, ListMemberAction.MEMBER_DELETE, listener).execute();
							}
						}
					});
					deleteConfirmDialog.show();
					menuDialog.dismiss();
				}
				else if (action == UserMenuAction.SEARCH_TO_USER_TWEET) {
					// A "to:" search finds tweets addressed to this screen name. It opens as a new
					// timeline tab.
					final String query = "to:" + screenName;
					final String title = context.getString(R.string.tab_timeline_bar_search_to_user_tweet, screenName);
					tabHost.addTab(new TweetTimeline(userId, tabInfo.getType(), context, query, title));
					menuDialog.dismiss();
				}
			}
		};
		// Only one sub-menu may be open at a time. A tap while another is showing is ignored and
		// leaves `menuDialog` unchanged.
		if (!SubMenuDialog.isShown()) {
			menuDialog = new SubMenuDialog(context, "@" + screenName, items, listener, view);
			menuDialog.show();
		}
	}

	
	/**
	 * Replaces `tabInfo` and asks the host to restore state. The `tabState` field is updated only
	 * when `setupContent` runs again.
	 */
	public final void setTabState(final UsersTab tabState) {
		tabInfo = tabState;
		if (tabHost != null)
			tabHost.restoreState();
	}
	
	@Override
	public final void onStartPage() {
		// No controller is kept between calls; each call builds one over the current `tabInfo` and
		// `listView`.
		new ListScrollController(tabInfo, listView).onStartPage();		
	}

	@Override
	public final void onStopPage() {
		new ListScrollController(tabInfo, listView).onStopPage();
	}

	@Override
	public final void onCreatePage() {
	}	
	
	@Override
	public final void recycle() {
		// Stops the tab's work and detaches the footer click listeners, which refer back to this
		// page. Once `footerView` is null, `hideNextLoad` skips that part.
		tabInfo.stop();
		if (footerView != null) {
			footerView.setOnClickListener(null);
			nextLoadLayout.setOnClickListener(null);
			footerView = null;
		}
	}
	
	/**
	 * Shows the spinner and makes the footer unclickable, so a tap cannot start a second load
	 * while one runs.
	 */
	public final void showLoadingFooter() {
		pullImage.setVisibility(View.GONE);
		pullImage.setImageDrawable(null);
		pullProgress.setVisibility(View.VISIBLE);
		pullText.setTextColor(getResources().getColor(R.color.button_black_text_color));
		pullText.setText(R.string.pull_to_next_load_refreshing_label);
		nextLoadLayout.setBackgroundResource(R.drawable.ptr_bg);
		nextLoadLayout.setClickable(false);
	}
	
	/**
	 * Restores the tap label, the arrow image and the theme colours looked up through
	 * `ColoringCache`, and makes the footer clickable again.
	 */
	public final void showLoadFooterIdle() {
		final int colorId = ColoringCache.getAttrResourceId(context, 8);
		pullText.setTextColor(getResources().getColor(colorId));
		pullText.setText(R.string.pull_to_next_load_tap_label);
		final int imageId = ColoringCache.getAttrResourceId(context, 47);
		pullImage.setImageResource(imageId);
		pullImage.clearAnimation();
		pullImage.setVisibility(View.VISIBLE);
		pullProgress.setVisibility(View.GONE);
		final int backgroundId = ColoringCache.getAttrResourceId(context, 11);
		nextLoadLayout.setBackgroundResource(backgroundId);
		nextLoadLayout.setClickable(true);
	}
	
	public final void showEmptyHeader() {
		// Only a retweeter tab with no rows replaces its header with the uninhabited layout. Every
		// other case leaves the header unchanged.
		if (listAdapter.getCount() == 0 && tabState.getType3() == UserListType.RETWEETER)
		{
			final LinearLayout header = (LinearLayout)findViewById(R.id.tab_users_header);
			header.removeAllViews();
			final View uninhabitedView = inflater.inflate(R.layout.tab_users_uninhabited, null);
			header.addView(uninhabitedView);
		}
	}

	public final void hideNextLoad() {
		// Both views are null before `setupContent`, and `footerView` is null again after
		// `recycle`. The checks let this be called at either time.
		if (nextLoadLayout != null)
			nextLoadLayout.setVisibility(View.GONE);
		if (footerView != null)
			footerView.setOnClickListener(null);
	}	
	
}
