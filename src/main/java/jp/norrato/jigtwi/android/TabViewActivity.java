/*
 * Runs the main tabbed screen: a pager of pages for the current account, each page backed by a
 * stack of tab items kept per account in the timelines map, where the bottom item is the tab's
 * root and the top item is what the page shows. onCreate and onRestart load accounts, build the
 * stacks with initTabStacks, then set up the pager, theme and tab buttons. Page views are reached
 * through the pager adapter's fragments, and opening or closing a page destroys and re-creates
 * that pager item. Dummy pages at both ends mirror the profile and home pages, so swiping past one
 * end lands on the page at the other end. Camera, gallery and crop requests share imageUri and
 * imageCallback and are told apart by request code in onActivityResult. Multi-reply mode, title
 * bar messages and the ad area are switched through flags and view visibility.
 */
package jp.norrato.jigtwi.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.norrato.jigtwi.android.tweetdetail.TweetAction;
import jp.norrato.jigtwi.android.tweetdetail.TweetDetailDialog;
import jp.norrato.jigtwi.android.payment.PaymentConfig;
import jp.norrato.jigtwi.android.payment.PaymentListener;
import jp.norrato.jigtwi.android.payment.PaymentManager;
import jp.norrato.jigtwi.android.payment.PaymentState;
import jp.norrato.jigtwi.android.payment.billing.BillingHelper;
import jp.norrato.jigtwi.android.payment.billing.BillingListener;
import jp.norrato.jigtwi.android.payment.billing.BillingObserver;
import jp.norrato.jigtwi.android.coloring.ColoringCache;
import jp.norrato.jigtwi.android.debug.CrashHandler;
import jp.norrato.jigtwi.android.dl_img.BackgroundImageTask;
import jp.norrato.jigtwi.android.dl_img.ImageCache;
import jp.norrato.jigtwi.android.dl_img.ImageDownloadManager;
import jp.norrato.jigtwi.android.dummy.DummyTab;
import jp.norrato.jigtwi.android.dummy.DummyView;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.lists.ListsTab;
import jp.norrato.jigtwi.android.lists.TabLists;
import jp.norrato.jigtwi.android.mute.MuteEntry;
import jp.norrato.jigtwi.android.mute.TabMute;
import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.pref.JigtwiPreferenceActivity;
import jp.norrato.jigtwi.android.pref.ScreenOrientation;
import jp.norrato.jigtwi.android.pref.VolumeKeyAction;
import jp.norrato.jigtwi.android.profile.BgImageEditDialog;
import jp.norrato.jigtwi.android.profile.ProfileCache;
import jp.norrato.jigtwi.android.profile.ProfileEditDialog;
import jp.norrato.jigtwi.android.profile.TabProfile;
import jp.norrato.jigtwi.android.profile.ProfileTab;
import jp.norrato.jigtwi.android.search.SearchHistoryItem;
import jp.norrato.jigtwi.android.search.SearchTab;
import jp.norrato.jigtwi.android.search.SearchType;
import jp.norrato.jigtwi.android.search.TabSearch;
import jp.norrato.jigtwi.android.compose.DirectMessageDialog;
import jp.norrato.jigtwi.android.compose.HashtagEntry;
import jp.norrato.jigtwi.android.compose.TweetSendingDialog;
import jp.norrato.jigtwi.android.compose.TweetType;
import jp.norrato.jigtwi.android.timeline.ConnectionState;
import jp.norrato.jigtwi.android.timeline.MemoryManager;
import jp.norrato.jigtwi.android.timeline.NewerTweetsTask;
import jp.norrato.jigtwi.android.timeline.PullToRefreshListView;
import jp.norrato.jigtwi.android.timeline.TabTimeline;
import jp.norrato.jigtwi.android.timeline.TimelineElement;
import jp.norrato.jigtwi.android.timeline.TimelineType;
import jp.norrato.jigtwi.android.timeline.TweetAdapter;
import jp.norrato.jigtwi.android.timeline.TweetTimeline;
import jp.norrato.jigtwi.android.timeline.UserCache;
import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.twitter.ShortUrlConfig;
import jp.norrato.jigtwi.android.util.ActivityLifecycleHook;
import jp.norrato.jigtwi.android.util.AppInfo;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.util.ObjectStore;
import jp.norrato.jigtwi.android.util.ShareIntentUtil;
import jp.norrato.jigtwi.android.version.AutoVersionCheckTask;
import jp.norrato.jigtwi.android.view.LinearLayoutWithSizeChangedEvent;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ProgressDialog2;
import jp.norrato.jigtwi.android.view.ScreenCoverDialog;
import jp.norrato.jigtwi.android.view.LockableViewPager;

import twitter4j.Status;

public class TabViewActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, TabViewHost {
	/**
	 * Index i holds the image for digit i, so showUnreadCount can use a digit value directly as
	 * the index.
	 */
	private final static int[] digitDrawables = {
		R.drawable.num_0,
		R.drawable.num_1,
		R.drawable.num_2,
		R.drawable.num_3,
		R.drawable.num_4,
		R.drawable.num_5,
		R.drawable.num_6,
		R.drawable.num_7,
		R.drawable.num_8,
		R.drawable.num_9,
	};
	
	/**
	 * The five digit places of an unread badge, leftmost first; showUnreadCount fills them from
	 * the right, so index 4 always holds the ones digit.
	 */
	private final static int[] digitViewIds = {
		R.id.num_place_0,
		R.id.num_place_1,
		R.id.num_place_2,
		R.id.num_place_3,
		R.id.num_place_4,
	};


    /**
     * Static, so cancelPendingReload can reach it without an instance. onDestroy sets it to null,
     * and insertElement creates it again when needed.
     */
    private static Handler messageHandler;

	/**
	 * While true, changeTab, setFooterVisibility, switchAccount and the menu key do nothing, the
	 * pager cannot be dragged, and the back key leaves the mode instead of closing pages.
	 */
	private boolean multiReplyMode = false;

    /**
     * Set at the start of onCreate and cleared in onDestroy, so getInstance returns null while no
     * instance of this screen is alive.
     */
    private static TabViewHost instance;
	/**
	 * Created once in onCreate with a first update scheduled at once; onDestroy drops the
	 * reference.
	 */
	MonitorHandler refreshTask;
    /**
     * Background resource for the selected tab button; applyThemeIfChanged looks it up from the
     * theme and selectTab applies it.
     */
    private int cursorColor;
    /**
     * Theme id currently applied; applyThemeIfChanged compares it with the preferences to decide
     * whether to re-skin and rebuild every page.
     */
    private int themeId;
    /**
     * Class name from the last explicit intent started through startActivity or
     * startActivityForResult. onPause reads it to skip the delayed home-refresh cancel when the
     * preferences screen was opened, and onResume clears it.
     */
    private String lastActivityName;

    private static boolean pendingReload;
	
    private boolean bottomBarHidden;

	/**
	 * Taken from the layout, and sent its single ad request, the first time updateAds finds the ad
	 * area visible; it is then resumed, paused and destroyed along with the activity.
	 */
	private PublisherAdView adView;

    /**
     * Replaced on each refreshUserInfo call by a guide callback bound to that call's auto flag.
     */
    Callback tabLoader;
    
    /**
     * Created lazily in onPause to hold the delayed home-refresh cancel; onResume removes its
     * pending callbacks, and onDestroy removes them and drops the handler.
     */
    private static Handler pendingHandler;

    /**
     * Set, tested and cleared only through setPurchaseListener, hasPurchaseListener and
     * clearPurchaseListener.
     */
    private TweetDetailDialog purchaseListener;


    // In-app Billing
    protected MenuDialog footerMenuDialog;

    /**
     * Null while no guide is up; showNewTweetGuide only builds a new guide when this is null, and
     * adjustFooterWindow only moves it when set.
     */
    protected AppDialog guideDialog = null;

    /**
     * Base view of the new-tweet button, highlighted by showNewTweetGuide while the guide is
     * shown.
     */
    View newTweetButtonView;

	BillingHelper billingHelper;
    
    /**
     * Records the purchase state once an inventory query finishes.
     */
    BillingObserver billingObserver = new TabViewActivity$16(this);
    
    
    boolean resumed;

	
	LockableViewPager pager;
     
    TabPagerAdapter pagerAdapter;

	/**
	 * Picked by loadAccounts from the stored account index. Many methods use it without a null
	 * check, so it must be set from onCreate onwards; onDestroy sets it to null.
	 */
	Account currentAccount;

	List accounts = new ArrayList();
    /**
     * Account id to a list of Stacks, one per TabType ordinal. In each Stack the bottom item is
     * the tab's root and the top item is the page on show; addTab pushes and popTabPage pops.
     */
    Map timelines = new HashMap();

    AppDialog confirmDialog;

    /**
     * The compose dialog currently tracked; null means none, which is what isActive reports.
     * setDialog and showProgress are the usual ways to change it.
     */
    TweetSendingDialog tweetDialog = null;
	/**
	 * Tracked direct-message dialog; isPaused reports whether one is set and showMenu2 clears it.
	 */
	DirectMessageDialog dmDialog = null;

	/**
	 * Receives the picked or captured image URI for request codes 100 and 103; set by insertItem
	 * and removeItemAt.
	 */
	private UriCallback imageCallback;
    /**
     * MediaStore entry created before a camera launch. It is the fallback when the result intent
     * carries no data, and it is saved and restored across recreation so a camera result still
     * finds its file.
     */
    private Uri imageUri;

    BillingListener billingListener = new TabViewActivity$17(this);
    
    /**
     * Only state that cannot be rebuilt is saved: the open compose dialog's text, mode and reply
     * target, the pending image URI and the current tab. onCreate reads it back, because it passes
     * null to super.onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	DebugLog.verbose(outState);
    	super.onSaveInstanceState(outState);

    	if (tweetDialog != null && tweetDialog.isShowing()) {
    		String text = tweetDialog.getText();
    		
    		outState.putString(ExtraKey.TWEET_SENDING_DIALOG_TEXT.name(), text);
    		outState.putString(ExtraKey.TWEET_SENDING_DIALOG_TYPE.name(), tweetDialog.getMode().name());

    		TimelineElement element = tweetDialog.getInReplyToElement();
    		if (element != null) {
    			// If serializing the reply target throws, the error is only logged and the
    			// restored dialog has no reply target.
    			try {
    				byte[] bytes = ObjectStore.serialize(element);
    				outState.putByteArray(ExtraKey.TWEET_SENDING_DIALOG_IN_REPLY_TO.name(), bytes);
    			}
    			catch (Exception e) {
    				DebugLog.logException(e);
    			}
    		}
    	}

    	outState.putParcelable(ExtraKey.PICTURE_TEMP_FILE_NAME.name(), imageUri);
		// onCreate reads this back to reopen the same tab after recreation.
		outState.putInt(ExtraKey.TAB_POSITION.name(), currentAccount.getLatestTabPosition());
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		DebugLog.verbose(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.verboseMark();
		
		// Turns off StrictMode thread checks, so disk and network calls on the main thread are not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();   
		StrictMode.setThreadPolicy(policy);

		instance = this;

    	MemoryManager.resetCount();
    	
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        
        DebugLog.init(this);

        // Mute entry limit: 10 when debug is enabled, 50 otherwise.
        MuteEntry.MAX_COUNT = AppInfo.isDebugEnabled(this) ? 10 : 50;

		DebugLog.verbose(savedInstanceState);

		if (AppInfo.isDebugEnabled(this)) {
		    CrashHandler.install(this);
		    CrashHandler.showCrashReport(this);
		}
    	
		UserCache.reset();
		

		Intent intent = getIntent();
		boolean isFirst = false;
		// isFirst is honoured only on a fresh launch; when the activity is recreated from saved
		// state the flag stays false.
		if (intent != null && intent.getExtras() != null && savedInstanceState == null) {
			isFirst = intent.getExtras().getBoolean("isFirst");
		}
		DebugLog.verbose("isFirst = " + isFirst);


		Account.loadCurrentAccountIndex(getApplicationContext());
		// With no accounts, or an error while loading, super.onCreate must still be called before
		// finish, as the framework requires.
		if (!loadAccounts()) {
			super.onCreate(null);
			finish();
			return;
		}

		
		AppPreferences.loadSettings(getApplicationContext(), isFirst);
		// The theme has to be set before super.onCreate and setContentView so inflated views take
		// its attributes; themeId records it for later comparison.
		setTheme(AppPreferences.getColorScheme().getThemeId());
		themeId = AppPreferences.getColorScheme().getThemeId();


		// ------------------------------------------------------------------------------
		super.onCreate(null);
        
        
        // super.onCreate above receives null instead of savedInstanceState, so the fragment
        // manager restores no old fragments; the pager adapter builds fresh pages and saved state
        // is applied by hand at the end of this method.
        setContentView(R.layout.tabview);
        


        // In-app Billing
        final PaymentListener paymentListener = new TabViewActivity$1(this);
        PaymentManager.initialize(getApplicationContext(), paymentListener);

        
        // Shows or hides the ad area for payment state and orientation, then adjustFooterWindow
        // places any guide dialog above it.
        updateAds();

        adjustFooterWindow();


		DebugLog.verbose("BillingAPI_v3", "Creating IAB helper.");
		billingHelper = new BillingHelper(this, PaymentConfig.publicKey);
		billingHelper.prepare();

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		DebugLog.verbose("BillingAPI_v3", "Starting setup.");
		billingHelper.startSetup(new TabViewActivity$12(this));
		

    
        // On a first launch the current account's cached stacks are dropped so initTabStacks
        // builds them fresh, and the connection icon is cleared.
        if (isFirst  && currentAccount != null) {
    		timelines.remove(currentAccount.getId());
    		setTimelineAdapter(null);
        }


        // Must run before the pager adapter is created, because the adapter and getStack read the
        // timelines map.
        initTabStacks();


		
        // insertElement posts delayed messages to this handler; it also re-creates the handler if
        // onDestroy has nulled it.
        messageHandler = new TimelineHandler(TabViewActivity.this);


        pager = (LockableViewPager) findViewById(R.id.pager);
        
		// A limit of 7 keeps up to seven pages on each side of the current one alive, so the many
		// getFragment(...).getView() calls in this class can reach pages that are not on screen.
		pager.setOffscreenPageLimit(7);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(TabViewActivity.this);
        
        // Starts on HOME without a scroll animation.
        pager.setCurrentItem(TabType.HOME.ordinal(), false);
        


        ((LinearLayout) findViewById(R.id.tabview)).setBackgroundResource(ColoringCache.getAttrResourceId(this, 74));
        
        findViewById(R.id.tabview_ad_layout).setBackgroundResource(ColoringCache.getAttrResourceId(this, 74));

        
		int tabIndex = pager.getCurrentItem();

		// Attaches the root item of the starting tab, since no page change has fired yet to do it.
		List stack = getStack(currentAccount, tabIndex);
		
		TabItem activeTab = (TabItem) stack.get(0);		
		activeTab.onAttach(this);

// Labelled block: each break If leaves it after the first matching launch action, so at most one
// tab switch happens.
If:
        if (intent != null) {
        	String action = intent.getAction();
        	if ("actions_show_search_tab".equals(action)) {
        		Toast.makeText(getApplicationContext(), "検索画面表示", Toast.LENGTH_LONG).show();
        		changeTab(R.id.searchTabButton);

        		break If;
        	}
        	if ("action_show_mensions_tab".equals(action)) {
        		Toast.makeText(getApplicationContext(), "Mentions画面表示", Toast.LENGTH_LONG).show();
        		changeTab(R.id.mentionsTabButton);

        		break If;
        	}
        	if ("action_show_dm_tab".equals(action)) {
        		Toast.makeText(getApplicationContext(), "DM画面表示", Toast.LENGTH_LONG).show();
        		changeTab(R.id.dmTabButton);

        		break If;
        	}
        }
        // The pager is not laid out yet, so no scroll selects the tab button as a tap does.
        selectTab(pager.getCurrentItem());


        refreshTabFrames();

        if (isFirst) {
        	refreshUserInfo(true);
        }

        // The version code from the last launch is read before the current one is committed.
        SharedPreferences updatePref = getSharedPreferences("update_info", MODE_PRIVATE);

        // 前回のバージョン
        int prevVersion = updatePref.getInt("latest_version", 0);

        // 現在のバージョン
        int currentVersion = AppInfo.getAppVersionCode(getApplicationContext());

        // 今回のバージョン記録
        SharedPreferences.Editor editor = updatePref.edit();
        editor.putInt("latest_version", currentVersion);
        editor.commit();

        // prevVersion is 0 when nothing was stored. The notice shows when the version code rose,
        // but never on a launch flagged as first.
        if (!isFirst && (!updatePref.contains("latest_version") || currentVersion > prevVersion)) {
        	// 新機能アピール
        	StringBuilder message = new StringBuilder();
        	message.append(getString(R.string.tabview_update_info_prefix));
        	message.append(getString(R.string.tabview_update_info));
        	message.append(getString(R.string.tabview_update_info_suffix));

        	AppDialog dialog = DialogFactory.newOkDialog(this, getString(R.string.tabview_update_info_title), message.toString(), null);
        	dialog.show();
        }


        // Clears the intent so onRestart, which reads getIntent, does not see the isFirst flag or
        // the launch action a second time.
        intent = null;
        setIntent(intent);

        ((LinearLayoutWithSizeChangedEvent) findViewById(R.id.tabview)).setSizeChangedListener(new TabViewSizeListener(this));

        	
        // Only one monitor is created per instance; the first update is scheduled with no delay.
        if (refreshTask == null) {
            refreshTask = new MonitorHandler(this);
            refreshTask.scheduleUpdate(0L);
        }


        DebugLog.verbose(savedInstanceState);
		// Restored state: the saved tab is reopened, then a compose dialog that was open is
		// rebuilt.
		if (savedInstanceState != null) {
			int pos = savedInstanceState.getInt(ExtraKey.TAB_POSITION.name());

			currentAccount.setLatestTabPosition(pos);
			
	        changeTab(TabType.values()[pos]);
			selectTab(pos);

			String text = savedInstanceState.getString(ExtraKey.TWEET_SENDING_DIALOG_TEXT.name());

			DebugLog.verbose("tweetText = " + text);
			
			if (text != null) {
				String modeName = savedInstanceState.getString(ExtraKey.TWEET_SENDING_DIALOG_TYPE.name());
				// The name was written by onSaveInstanceState from the dialog's mode, so valueOf
				// finds a matching constant.
				TweetType type = TweetType.valueOf(modeName);

				DebugLog.verbose("type = " + type);

        		// showProgress clears tweetDialog and hides the title bar; the new dialog is
        		// created afterwards.
        		showProgress();
				tweetDialog = new TweetSendingDialog(this, this, currentAccount, text, type);

				// Restores the image callback so a camera or gallery result arriving after
				// recreation reaches the new dialog.
				imageCallback = tweetDialog.getImageListener();
				final byte[] inReplyToBytes = savedInstanceState.getByteArray(ExtraKey.TWEET_SENDING_DIALOG_IN_REPLY_TO.name());

				DebugLog.verbose("inReplyToBytes = " + inReplyToBytes);
				
				if (inReplyToBytes != null) {
					TimelineElement te = (TimelineElement) ObjectStore.deserialize(inReplyToBytes);

					DebugLog.verbose("te = " + te);
					
					tweetDialog.setInReplyTo(te);
				}

				tweetDialog.show();
			}

        	// Restored so a camera result that carries no data can still fall back to the file
        	// created before the camera started.
        	imageUri = (Uri) savedInstanceState.getParcelable(ExtraKey.PICTURE_TEMP_FILE_NAME.name());
		}
    }
    
    /**
     * Adds up adapter counts of every timeline item in every stack of every account; returns 0
     * once onDestroy has nulled the maps.
     */
    public final int getTweetCount() {
    	if (timelines == null || accounts == null) return 0;

    	int to = 0;

    	Iterator i = accounts.iterator();
    	while (i.hasNext()) {
    		Account account = (Account) i.next();
    		List stack = (List) timelines.get(account.getId());

    		Iterator i0 = stack.iterator();
    		while (i0.hasNext()) {
    			Stack tabs = (Stack) i0.next();

    			Iterator i1 = tabs.iterator();
    			while (i1.hasNext()) {
    				TabItem tab = (TabItem) i1.next();

    				if (tab instanceof TweetTimeline) {
    					final TweetAdapter adapter = ((TweetTimeline) tab).getAdapter();
    					if (adapter != null) {
    						to += adapter.getCount();
    					}
    				}
    			}
    		}
    	}
    	
    	return to;
    }

    /**
     * Resets the current timeline's layout, then decides on ads and footer. Landscape: ads hidden
     * and footer shown. Portrait: both are hidden while the tab view is clearly shorter than the
     * window, which is taken as the soft keyboard being open.
     */
    final void updateLayoutForOrientation() {
    	if (pagerAdapter != null) {
    		final Fragment fragment = pagerAdapter.getFragment(pager.getCurrentItem());
    		if (fragment != null) {
    			final View layout = fragment.getView();
    			if (layout != null) {
    				final View view = ((FrameLayout) layout).getChildAt(0);
    				if (view != null && view instanceof TabTimeline) {
    					((TabTimeline) view).resetLayout();
    				}
    			}
    		}
    	}
    	
    	final Context context = getApplicationContext();
    	if (context != null) {
    		final Resources resources = context.getResources();
    		if (resources != null) {
    			final Configuration config = resources.getConfiguration();
    			if (config != null) {
    				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    					setCurrentTab(View.GONE);
    					setFooterVisibility(View.VISIBLE);
    					return;
    				}
    			}

    		}
    	}
    	View v = findViewById(R.id.tabview);
    	if (v != null) {
	    	int tabViewHeight = v.getHeight();

	    	Rect r = new Rect();
			Window w = getWindow();
			w.getDecorView().getWindowVisibleDisplayFrame(r);
			// Window height below the status bar; the visible frame's top is where the app area
			// starts.
			int activityHeight = w.getDecorView().getHeight() - r.top;

			DebugLog.verbose("tabViewHeight = " + tabViewHeight, "activityHeight = " + activityHeight);
			
			// the soft keyboard is taking up the screen
			if (tabViewHeight <= activityHeight - 100) {
    			// Example: decor height 1920 and r.top 72 give activityHeight 1848. A tab view of
    			// 1100 px is at most 1748, so it hides; one of 1800 px shows again. The 100 is raw
    			// pixels, not dp.
    			setCurrentTab(View.GONE);
				setFooterVisibility(View.GONE);
	    	}
    		else {
    			// Ads and footer only come back if scrollToTop has not hidden them on
    			// purpose.
    			if (!bottomBarHidden) {
    				setCurrentTab(View.VISIBLE);
					setFooterVisibility(View.VISIBLE);
    			}
    		}
	    }
    }

    

    /**
     * Each return reloads accounts, preferences and the theme, and undoes what onPause scheduled
     * or paused.
     */
    @Override
    public void onResume() {
		try {
            DebugLog.verboseMark();
            
            super.onResume();

            if (adView != null) {
            	adView.resume();
            }

	        if (isFinishing()) return;
    	    
	        // Every account may have been removed on another screen, in which case this screen
	        // closes.
	        if (Account.loadAccounts(getApplicationContext()).size() == 0) {
	        	finish();
	        	return;
	        }

			AppPreferences.loadSettings(getApplicationContext(), false);
			// Picks up theme or orientation changes made on other screens while this one was away.
			applyThemeIfChanged();

			getApplicationContext().deleteDatabase("icon.db");
			ProfileCache.clearAll();
			
			registerForContextMenu(pager);
			
			// With a picture background but no profile background colour or image, the refresh
			// time is reset to 0 so the delayed profile/lists refresh treats the data as stale and
			// fetches it.
			if (currentAccount != null && AppPreferences.isPictureBackground() && currentAccount.getProfileBackgroundColor() == null && currentAccount.getProfileBackgroundImageURL() == null) {
				currentAccount.setUpdateProfileListsTime(0L);
				currentAccount.updateIfStored(getApplicationContext());
			}
			
			scheduleBannerRefresh();
			
			ShortUrlConfig.fetchConfiguration(getApplicationContext(), currentAccount.getTwitter());

			SubMenuDialog.clearShown();


       		// reload re-reads the accounts and redraws the account icon.
       		reload();
           
           
			// For debug
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (DebugLog.isManualEnabled(TabViewActivity.this)) {
		        		Toast.makeText(TabViewActivity.this, "Debug Mode On", Toast.LENGTH_LONG).show();
		        	}
				}
			}, 1000L);
	        
			startReloadAnimationOfPages(true);

			// バージョンチェック
			new AutoVersionCheckTask(this).execute(new String[0]);
			
	
			lastActivityName = null;

			// Cancels the home-refresh cancel posted by onPause, so returning within a minute
			// keeps the home timeline refreshing.
			if (pendingHandler != null) {
				pendingHandler.removeCallbacksAndMessages(null);
			}

			
			// タイマー停止
			TweetTimeline fragment = (TweetTimeline) getTab(currentAccount.getId(), TabType.HOME);
			if (fragment != null) {
				fragment.stopRefreshing();
			}
			
			// Ad WebView timers paused in onPause resume here; errors are swallowed because the ad
			// views are optional.
			try {
	        	ViewGroup adViewGroup = (ViewGroup) findViewById(R.id.tabview_ad_layout);
	        	if (adViewGroup != null && adViewGroup.getChildCount() > 0) {
	        		int childCount = adViewGroup.getChildCount();
	    			for (int i = 0; i < childCount; ++i) {
	    				View child = adViewGroup.getChildAt(i);
	    				if (child instanceof WebView) {
	    					((WebView) adViewGroup.getChildAt(i)).resumeTimers();
	    				}
	    			}
	        	}
			} catch (Exception e) { }
        }
		finally {
			// In finally so resumed is true even after an early return or an exception above.
			resumed = true;
		}

    }
    
	/**
	 * With a picture background, asks each page view to reload its image. An orientation change
	 * includes the profile page; otherwise the profile page is skipped. A failure on one page is
	 * logged and the loop carries on.
	 */
	@Override
	public final void startReloadAnimationOfPages(boolean isOrientationChanged) {
		if (currentAccount != null && AppPreferences.isPictureBackground()) {
			for (int i = TabType.PROFILE_DUMMY.ordinal(); i <= TabType.HOME_DUMMY.ordinal(); ++i) {
				if (pagerAdapter != null) {
					final Fragment fragment = pagerAdapter.getFragment(i);
					if (fragment != null) {
						final View layout = fragment.getView();
						if (layout != null) {
							View view = ((FrameLayout) layout).getChildAt(0);
							
							if (view instanceof TabPage) {
								try {
									if (isOrientationChanged) {
										((TabPage) view).loadImage();
									}
									else {
										if (!(view instanceof TabProfile)) {
											((TabPage) view).loadImage();
										}
									}
								}
								catch (Exception e) {
									DebugLog.logException(e);
								}
							}
						}
					}
				}
			}
		}
	}
	
    /**
     * resumed is cleared first, so code triggered during pause already sees the screen as not
     * resumed.
     */
    @Override
    public void onPause() {
    	DebugLog.verboseMark();

    	resumed = false;

        super.onPause();
        
        if (adView != null) {
        	adView.pause();
        }
        
		unregisterForContextMenu(pager);

        TweetTimeline fragment = (TweetTimeline) getTab(currentAccount.getId(), TabType.HOME);
		if (fragment != null) {
			DebugLog.verbose("mLatestStartedActivityName = " + lastActivityName);
			
			// Not scheduled when the preferences screen was just started, so a quick settings
			// visit does not stop home refreshing.
			if (lastActivityName == null || !lastActivityName.equals(JigtwiPreferenceActivity.class.getCanonicalName())) {
				// stop refreshing the home timeline when not back within a minute
				if (pendingHandler == null) {
					pendingHandler = new Handler();
				}
				final TweetTimeline finalFragment = fragment;
				pendingHandler.postDelayed(new HomeRefreshCanceller(this, finalFragment), 60000L);
			}
		}
		
		// Open profile edit dialogs are closed here after the profile tab has been told to dismiss
		// its menus.
		TabProfile profileFragment = getProfileTab();
		DebugLog.verbose(profileFragment);
		if (profileFragment != null) {
			ProfileEditDialog editDialog = profileFragment.getProfileMenu();
			DebugLog.verbose(editDialog);
			if (editDialog != null && editDialog.isShowing()) {
				DebugLog.verbose("save, dismiss", editDialog);
				
				profileFragment.dismissProfileMenu();
				editDialog.dismiss();
			}
			
			BgImageEditDialog bgDialog = profileFragment.getSubMenu();
			DebugLog.verbose(bgDialog);
			if (bgDialog != null && bgDialog.isShowing()) {
				DebugLog.verbose("save, dismiss", bgDialog);

				profileFragment.dismissSubMenu();
				bgDialog.dismiss();
			}
		}

		// The home timelines are saved on every pause, not only when the activity is destroyed.
		TimelineElement.saveHomeTL(getApplicationContext(), timelines);

		try {
        	ViewGroup adViewGroup = (ViewGroup) findViewById(R.id.tabview_ad_layout);
        	if (adViewGroup != null && adViewGroup.getChildCount() > 0) {
        		int childCount = adViewGroup.getChildCount();
    			for (int i = 0; i < childCount; ++i) {
    				View child = adViewGroup.getChildAt(i);
    				if (child instanceof WebView) {
    					((WebView) adViewGroup.getChildAt(i)).pauseTimers();
    				}
    			}
        	}
		} catch (Exception e) { }

    }
    
    @Override
    public void onStop() {
    	DebugLog.verboseMark();
    	
    	super.onStop();
    	ActivityLifecycleHook.onActivityStop(this);
    }
    
	/**
	 * Runs when returning from another screen: accounts may have been added or removed, so stacks,
	 * theme and pages are rebuilt before the saved tab is reopened.
	 */
	@Override
	public void onRestart() {
		DebugLog.verboseMark();
		
		super.onRestart();

        DebugLog.verbose("change account");

	    if (!loadAccounts()) {
	    	finish();
			return;
	    }


		Intent intent = getIntent();
		boolean isFirst = false;
		// Unlike onCreate there is no saved-state condition; onCreate and onDestroy-free restarts
		// rely on the intent having been cleared.
		if (intent != null && intent.getExtras() != null) {
			isFirst = intent.getExtras().getBoolean("isFirst");
		}
		DebugLog.verbose("isFirst = " + isFirst);
		


        if (isFirst  && currentAccount != null) {
    		timelines.remove(currentAccount.getId());
    		setTimelineAdapter(null);
        }


        initTabStacks();
	    

	    AppPreferences.loadSettings(getApplicationContext(), isFirst);
        boolean colorChanged = applyThemeIfChanged();

        
        DebugLog.verboseMark();
        
        // When the theme changed, applyThemeIfChanged has already rebuilt every page, so the
        // rebuild is skipped here.
        if (!colorChanged) {
        	resetAllTabs();
        }
        DebugLog.verboseMark();

        updateDummyViews();
        // Every item is stopped first; changeTab then re-attaches only the current tab's top item
        // through onTabChanged.
        pauseAllTabs();
        
        int position = currentAccount.getLatestTabPosition();
        
        changeTab(TabType.values()[position]);
		selectTab(position);

        reload();
        
		refreshTabFrames();
		ProfileCache.clearAll();

		if (isFirst) {
			refreshUserInfo(false);
		}

		
		// タイマー停止
		for (Account account: (List<Account>) accounts) {
	    	if (account.getId() != currentAccount.getId()) {
	    		TweetTimeline fragment = (TweetTimeline) getTab(account.getId(), TabType.HOME);
	    		if (fragment != null) {
	    			fragment.cancelRefresh(false);
	    		}
			}
		}
	    
        intent = null;
        setIntent(intent);
    }


    /**
     * Consumes one pending share saved by ShareIntentUtil and opens the matching compose flow.
     */
    @Override
    public void onStart() {
    	DebugLog.verboseMark();
    	
        super.onStart();
        ActivityLifecycleHook.onActivityStart(this);
        
        if (isFinishing()) return;
		
        
        // 初期アカウント読み込み
        if (currentAccount == null) {
        	loadAccounts();
        }

        
        // Three share types are handled; any other type is cleared without action.
        if (ShareIntentUtil.hasShareData(this)) {
        	String shareType = ShareIntentUtil.getShareType(this);
        	if (shareType.equals("webIntents")) {
				String text = ShareIntentUtil.getShareString(this);

				TweetSendingDialog dialog = new TweetSendingDialog(TabViewActivity.this, this, currentAccount, text, TweetType.SHARE);

				setDialog(dialog);
				dialog.show();
        	}
        	else if (shareType.equals("webShare")) {
				String shareCode = ShareIntentUtil.getShareString(this);

				new WebShareTask(this, shareCode, this, this).execute(new String[] {shareCode});
        	}
        	else if (shareType.equals("galleryShare")) {
                String fullFileName = ShareIntentUtil.getShareFile(this);
                
                Uri uri = Uri.parse(fullFileName);
    			String text = ShareIntentUtil.getShareString(this);
    			// A missing text becomes an empty string so the compose dialog always gets a
    			// non-null text.
    			if (text == null) text = "";

    			TweetSendingDialog dialog = new TweetSendingDialog(this, this, currentAccount, text, TweetType.SHARE);
	    		dialog.setImage(uri);
	    		setDialog(dialog);
				dialog.show();
        	}

	        // Cleared after handling so the next onStart does not open the same share again.
	        ShareIntentUtil.clearShareData(this);
        }
    }


	/**
	 * Applies orientation and theme from the preferences, refreshes every tab item of every
	 * account, and when the theme changed re-skins the fixed views and rebuilds each pager item.
	 * Returns whether the theme changed, which onRestart uses to avoid a second rebuild.
	 */
	final boolean applyThemeIfChanged() {
		if (AppPreferences.getScreenOrientation() == ScreenOrientation.PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		boolean colorChanged = false;
		if (themeId != AppPreferences.getColorScheme().getThemeId()) {
			themeId = AppPreferences.getColorScheme().getThemeId();
			setTheme(AppPreferences.getColorScheme().getThemeId());
			colorChanged = true;
		}
		DebugLog.verbose("colorChangedFlag = " + colorChanged);
		
		// Every item is refreshed whether or not the theme changed.
		Iterator it = accounts.iterator();
		while (it.hasNext()) {
			Account account = (Account) it.next();
			List stack = (List) timelines.get(account.getId());

			Iterator j = stack.iterator();
			while (j.hasNext()) {
				Stack tabs = (Stack) j.next();
				Iterator k = tabs.iterator();
				while (k.hasNext()) {
					TabItem tab = (TabItem) k.next();
					
					tab.refresh();
				}
			}
		}

		if (colorChanged) {
	        ((LinearLayout) findViewById(R.id.tabview)).setBackgroundResource(ColoringCache.getAttrResourceId(this, 74));
	        
	        findViewById(R.id.tabview_ad_layout).setBackgroundResource(ColoringCache.getAttrResourceId(this, 74));
	        
	        // カーソル
	        for (int i = 1; i < TabType.values().length - 1; ++i) {
	        	((ImageView) findViewById(TabType.values()[i].getFrameLayoutId()).findViewById(R.id.tabview_cursor)).setBackgroundResource(ColoringCache.getAttrResourceId(this, 35));
	        }

	        // Each bottom button gets its base background again; padding is reset to zero because
	        // a new background resource can bring its own padding.
	        for (int idx = 0; idx < BottomButton.values().length; ++idx) {
	        	View buttonLayout = findViewById(BottomButton.values()[idx].getButtonId());
				View view = buttonLayout.findViewById(R.id.tabview_bottom_button_base);
				view.setBackgroundResource(ColoringCache.getAttrResourceId(this, 33));
				view.setPadding(0, 0, 0, 0);
	        }
	        
	        Button multiReplyButton = (Button) findViewById(R.id.tabview_bottom_multi_reply_button);
	        multiReplyButton.setBackgroundResource(ColoringCache.getAttrResourceId(this, 33));
			multiReplyButton.setPadding(0, 0, 0, 0);

	        Button multiCancelButton = (Button) findViewById(R.id.tabview_bottom_multi_cancel_button);
	        multiCancelButton.setBackgroundResource(ColoringCache.getAttrResourceId(this, 33));
			multiCancelButton.setPadding(0, 0, 0, 0);

		// rebuild every page so that the new theme is applied
		for (int i = TabType.PROFILE_DUMMY.ordinal(); i <= TabType.HOME_DUMMY.ordinal(); ++i) {
			// Rebuilds each page: the old page is stopped and destroyed, the stack's top timeline
			// gets a copy of its adapter, and the page is instantiated and started again.
			Fragment fragment = pagerAdapter.getFragment(i);
			if (fragment != null) {
				View v = fragment.getView();
				if (v != null) {
					View p = ((FrameLayout) v).getChildAt(0);
					if (p instanceof TabPage) {
						((TabPage) p).onStopPage();
						
						Stack stack = getStack(currentAccount, i);
						DebugLog.verbose(Integer.valueOf(i));
						pagerAdapter.destroyItem(null, i, fragment);

						final TabItem item = (TabItem) stack.get(stack.size() - 1);
						if (item instanceof TweetTimeline) {
							final TweetTimeline timeline = (TweetTimeline) item;
							final TweetAdapter oldAdapter = timeline.getAdapter();
							if (item != null && oldAdapter != null) {
								timeline.setAdapter(oldAdapter.copy());
							}
						}
						
						pagerAdapter.instantiateItem(findViewById(R.id.pager), i);
						pagerAdapter.finishUpdate(null);
						
			    		((TabPage) ((FrameLayout) fragment.getView()).getChildAt(0)).onStartPage();
					}
					else {
						pagerAdapter.destroyItem(null, i, fragment);
						pagerAdapter.instantiateItem(findViewById(R.id.pager), i);
						pagerAdapter.finishUpdate(null);
					}
				}
			}
		}
		
		// Re-attaches the current tab's top item after the pages were rebuilt.
		onTabChanged(currentAccount.getLatestTabPosition());
        updateDummyViews();
		}

		
		// Recomputed on every call so selectTab below paints the selected button with the current
		// theme.
		cursorColor = ColoringCache.getAttrResourceId(this, 36);
		
		//------------------------------------------
		selectTab(currentAccount.getLatestTabPosition());
		//------------------------------------------
		
		return colorChanged;
	}
	

	
	/**
	 * Reloads the accounts list and picks the current account by the stored index. Returns false
	 * for no accounts or on any exception, which callers treat as a reason to finish. On success
	 * it also schedules the delayed profile/lists check.
	 */
	public final boolean loadAccounts() {
		DebugLog.verboseMark();

		try {
			accounts = Account.loadAccounts(this);
	    	if (accounts.size() == 0) return false;
	    	currentAccount = (Account) accounts.get(Account.getCurrentAccountIndex());

			scheduleBannerRefresh();
			
		    return true;
    	}
		catch (final Exception e) {
			return false;
		}
	}
	
	@Override
	public final Account getAccount(long userId) {
		if (accounts == null) {
			loadAccounts();
		}
		
		Iterator i = accounts.iterator();
		while (i.hasNext()) {
			Account a = (Account) i.next();
			
			if (userId == a.getId()) return a; 
		}
			
		return null;
	}

	public final void removeTimelineCache(Account account) {
		timelines.remove(account.getUserId());
	}
	
	/**
	 * Builds the per-account tab stacks for accounts not yet in the map, then drops entries for
	 * accounts no longer loaded. Existing stacks are kept as they are.
	 */
	final void initTabStacks() {
		DebugLog.verboseMark();

		Iterator i0 = accounts.iterator();
		while (i0.hasNext()) {
			Account account = (Account) i0.next();
			
			if (timelines.get(account.getId()) == null) {
				// AccountのTL追加
				long accountId = account.getId();
				// The list is read by TabType ordinal, so the push order below has to follow the
				// ordinal order: profile dummy, home, mentions, DM, lists, search, profile, home
				// dummy.
				List stack = new ArrayList();

				Stack tab = new Stack();
				tab.push(new DummyTab(accountId, TabType.PROFILE_DUMMY.ordinal(), getApplicationContext()));
				stack.add(tab);
				
				tab = new Stack();
				tab.push(new TweetTimeline(accountId, TabType.HOME.ordinal(), TimelineType.HOME_TL, getApplicationContext()));
				stack.add(tab);
				
				tab = new Stack();
				tab.push(new TweetTimeline(accountId, TabType.MENTIONS.ordinal(), TimelineType.MENTIONS, getApplicationContext()));
				stack.add(tab);
				
				tab = new Stack();
				tab.push(new TweetTimeline(accountId, TabType.DM.ordinal(), TimelineType.DM, getApplicationContext()));
				stack.add(tab);

				tab = new Stack();
				tab.push(new ListsTab(accountId, TabType.LISTS.ordinal(), getApplicationContext()));
				stack.add(tab);
				
				tab = new Stack();
				tab.push(new SearchTab(accountId, TabType.SEARCH.ordinal(), getApplicationContext()));
				stack.add(tab);
				
				tab = new Stack();
				tab.push(new ProfileTab(accountId, TabType.PROFILE.ordinal(), getApplicationContext()));
				stack.add(tab);
				
				tab = new Stack();
				tab.push(new DummyTab(accountId, TabType.HOME_DUMMY.ordinal(), getApplicationContext()));
				stack.add(tab);
				
				timelines.put(account.getId(), stack);
				
				// A newly added account starts on HOME, and the position is written back if the
				// account is stored.
				account.setLatestTabPosition(TabType.HOME.ordinal());
				account.updateIfStored(this);
			}
		}
		
		// 不要TL削除
		Long[] accountIds = (Long[]) timelines.keySet().toArray(new Long[0]);
		
		// Ids are copied into an array first, so removing from the map does not disturb the
		// iteration.
		for (int j = 0; j < accountIds.length; ++j) {
			Long id = (Long) accountIds[j];
			
			boolean stillActive = false;
			for (Account account: (List<Account>) accounts) {
				if (id.longValue() == account.getId()) {
					stillActive = true;
				}
			}
			
			if (!stillActive) {
				timelines.remove(id);
			}
		}
	}
	
	/**
	 * Draws a tab's unread count as up to five digit images using the root timeline's count.
	 * Counts above 99999 show as 99999.
	 */
	private void showUnreadCount(TabType tabType, int viewId) {
		Stack stack = getStack(currentAccount, tabType.ordinal());
		if (stack == null) {
			return;
		}
		
		TweetTimeline tab = (TweetTimeline) stack.get(0);
		if (tab == null) {
    		return;
    	}

		final int count = tab.getUnreadCount();
		
		// right-aligned digits of the count; -1 marks an empty place
		int[] indexes;
		// Example: 42 gives [-1,-1,-1,4,2]; 105 gives [-1,-1,1,0,5]; 0 gives [-1,-1,-1,-1,0]. The
		// loop stops once no digits remain, leaving leading places at -1.
		if (count <= 99999) {
			indexes = new int[] {
				-1, -1, -1, -1, -1,
			};
			
			int c = count;
			for (int i = indexes.length - 1; i != -1; --i) {
				indexes[i] = c % 10;
				c /= 10;
				
				if (c == 0) {
					break;
				}
			}
		}
		else {  // count > 99999
			indexes = new int[] {9, 9, 9, 9, 9,};
		}



		final View v = findViewById(viewId);
		for (int i = 0; i < 5; ++i) {
			final ImageView iv = (ImageView) v.findViewById(digitViewIds[i]);
			if (i == 0) {
				if (indexes[i] < 0) iv.setVisibility(View.GONE);
				else {
					iv.setVisibility(View.VISIBLE);
					iv.setBackgroundResource(digitDrawables[indexes[i]]);
				}
			}
			else {
				// A place is shown when a digit was set to its left or its own digit is above
				// zero. For 105 the middle 0 is shown because 1 is set before it; for a count of 0
				// the lone 0 is hidden, so the badge is empty.
				if (indexes[i - 1] >= 0 || indexes[i] > 0) {
					iv.setVisibility(View.VISIBLE);
					iv.setBackgroundResource(digitDrawables[indexes[i]]);
				}
				else {
					iv.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Redraws the unread badges of the three counted tabs for the current account.
	 */
	public final void refreshTabFrames() {
		showUnreadCount(TabType.HOME, R.id.tabview_frame_layout_home);
		showUnreadCount(TabType.MENTIONS, R.id.tabview_frame_layout_mentions);
		showUnreadCount(TabType.DM, R.id.tabview_frame_layout_dm);
	}

	/**
	 * Redraws only the badge that belongs to the given timeline type; other types are ignored.
	 */
	@Override
	public final void updateUnreadCount(TimelineType timeline) {
		if (timeline == TimelineType.HOME_TL) {
			showUnreadCount(TabType.HOME, R.id.tabview_frame_layout_home);
		}
		else if (timeline == TimelineType.MENTIONS) {
			showUnreadCount(TabType.MENTIONS, R.id.tabview_frame_layout_mentions);
		}
		else if (timeline == TimelineType.DM) {
			showUnreadCount(TabType.DM, R.id.tabview_frame_layout_dm);
		}
	}
	public void changeTab(View view) {
		if (view == null) {
			return;
		}
		
		changeTab(view.getId());
	}
	
	/**
	 * fromTabButtonId turns a tab button id into its TabType; an unknown id gives null, which
	 * changeTab ignores.
	 */
	public void changeTab(int viewId) {
		changeTab(TabType.fromTabButtonId(viewId));
	}
	
	/**
	 * Ignored in multi-reply mode and after onDestroy has nulled the pager.
	 */
	public void changeTab(TabType tabType) {
		if (tabType == null || multiReplyMode || pager == null) {
			return;
		}
		
		int index = tabType.ordinal();
		pager.setCurrentItem(index);
		

		updateReloadAnimation();
	}

	/**
	 * Re-attaches pages for the current tab, then keeps the reload button spinning only while the
	 * search page is loading trends.
	 */
	private void updateReloadAnimation() {
		int currentTabIndex = pager.getCurrentItem();
		
		onTabChanged(currentTabIndex);
		
		ImageView button = (ImageView) findViewById(R.id.tabview_bottom_reload_button);
		
		Fragment fragment = pagerAdapter.getFragment(pager.getCurrentItem());
		if (fragment != null) {
			View layout = fragment.getView();
			if (layout != null) {
				View view = ((FrameLayout) layout).getChildAt(0);

				if (view instanceof TabSearch && ((TabSearch) view).isTrendLoading()) {
					button.setAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
				}
				else {
					button.clearAnimation();
				}
			}
		}
	}

	/**
	 * Highlights the button and cursor of the given tab, resets every other tab, and stores the
	 * position in the current account. The loop skips the first and last TabType values, the dummy
	 * pages, which have no button.
	 */
	void selectTab(int index) {
		for (int i = 1; i < TabType.values().length - 1; ++i) {
			TabType tabType = TabType.values()[i];
			
			ImageButton button = (ImageButton) findViewById(tabType.getTabButtonId());
			ImageView cursor = (ImageView) findViewById(tabType.getFrameLayoutId()).findViewById(R.id.tabview_cursor);
			
			if (i == index) {
				button.setBackgroundResource(cursorColor);

				button.setImageResource(tabType.getIconOnId());
				cursor.setVisibility(View.VISIBLE);
			}
			else {
				button.setBackgroundResource(R.drawable.hd_bg);

				button.setImageResource(tabType.getIconId());
				cursor.setVisibility(View.GONE);
			}
		}

		currentAccount.setLatestTabPosition(index);
		currentAccount.updateIfStored(this);

	}

    /**
     * Reloads accounts, then shows the current account's icon from the image cache or queues a
     * download, with a placeholder meanwhile.
     */
    @Override
    public final void reload() {
    	DebugLog.verboseMark();
    	
	    loadAccounts();
	    
	    if (isFinishing()) return;

	    if (currentAccount != null) {
	    	final ImageView profileIcon = (ImageView) findViewById(R.id.tabview_profile_icon);

	        // アカウントアイコン
	        final String url = currentAccount.getProfileImageUrl();
		    
	        // The tag records which URL this view was asked to show.
	        profileIcon.setTag(url);
	        
	        Bitmap bitmap = ImageCache.getImageCache(getApplicationContext(), url);
	        
	        if (bitmap != null) {
	        	profileIcon.setImageBitmap(bitmap);
	        }
	        else {
		        profileIcon.setImageResource(R.drawable.noimage);

				try {
					// If queueing the download throws, the error icon replaces the placeholder.
					ImageDownloadManager.enqueueSource(getApplicationContext(), new ProfileIconLoadCallback(this, url, profileIcon), url);
				}
				catch (Exception e) {
					profileIcon.setImageResource(R.drawable.error_icon);
				}
	        }
	    }
    }

	@Override
	public void onPageSelected(int position) {
	}


	/**
	 * Hides the keyboard when a drag starts on the search page. When scrolling stops on a dummy
	 * page, it jumps without animation to the real page that dummy mirrors, which makes the tabs
	 * wrap around.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		int currentTab = pager.getCurrentItem();
		
		if (state == ViewPager.SCROLL_STATE_DRAGGING && currentTab == TabType.SEARCH.ordinal()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText editText = (EditText) findViewById(R.id.tab_search_text);
			if (imm != null && editText != null) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
		else if (state == ViewPager.SCROLL_STATE_IDLE) {
			// jump from the dummy pages at both ends to the real ones
			if (currentTab == TabType.PROFILE_DUMMY.ordinal()) {
				int realPosition = TabType.PROFILE.ordinal();
				pager.setCurrentItem(realPosition, false);
			}
			else if (currentTab == TabType.HOME_DUMMY.ordinal()) {
				int realPosition = TabType.HOME.ordinal();
				pager.setCurrentItem(realPosition, false);
			}
			updateReloadAnimation();
		}
		else if (state == ViewPager.SCROLL_STATE_SETTLING) {
			if (currentTab == TabType.PROFILE_DUMMY.ordinal()) {
				TabType.PROFILE.ordinal();
			}
			else if (currentTab == TabType.HOME_DUMMY.ordinal()) {
				TabType.HOME.ordinal();
			}
		}
	}
    
	/**
	 * Five seconds later, refreshes the profile and lists pages if their last refresh is over six
	 * hours old.
	 */
	final void scheduleBannerRefresh() {
		new Handler().postDelayed(new ProfileListsRefresher(this), 5000L);
	}
	
	/**
	 * Points each dummy page at the real page it mirrors: the profile dummy at profile, the home
	 * dummy at home.
	 */
	final void updateDummyViews() {
		if (pagerAdapter != null) {
			setDummyTarget(pagerAdapter.getProfileDummyView(), pagerAdapter.getProfileView());
			
			setDummyTarget(pagerAdapter.getHomeDummyView(), pagerAdapter.getHomeView());
		}
	
	}


	/**
	 * Does nothing until both views exist; the mirrored target is redrawn through the dummy's
	 * view.
	 */
	private static void setDummyTarget(View dummy, View target) {
		if (dummy == null || target == null) return;

		DummyView tooltipView = (DummyView) dummy.findViewById(R.id.dummy_view);
		if (tooltipView != null) {
			tooltipView.setMirroredView(target);
			tooltipView.invalidate();
		}
	}
	
    
    /**
     * Switches the selected tab as soon as a swipe passes the halfway point, rather than waiting
     * for it to settle.
     */
    @Override
    public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
		// Example: on page 2 with offset 0.6 the tab becomes 3; with offset 0.4 it stays 2. A
		// dummy page index is then mapped to the real page it mirrors.
		if (positionOffset > 0.50f) ++pageIndex;
		
		if (pageIndex <= TabType.PROFILE_DUMMY.ordinal()) {
			pageIndex = TabType.PROFILE.ordinal();
		}
		else if (pageIndex >= TabType.HOME_DUMMY.ordinal()) {
			pageIndex = TabType.HOME.ordinal();
		}
		
		if (pageIndex != currentAccount.getLatestTabPosition()) {
			// onTabChanged reads the old position from the account, so it must run before
			// selectTab stores the new one.
			onTabChanged(pageIndex);
			selectTab(pageIndex);
		}
	}
    
    /**
     * Stops every item of the old tab's stack, then attaches the new stack's top item and stops
     * the items beneath it.
     */
    private void onTabChanged(int newPos) {
    	Stack oldTabStack = getStack(currentAccount, currentAccount.getLatestTabPosition());
    	for (int i = 0; i < oldTabStack.size(); ++i) {
			TabItem tab = (TabItem) oldTabStack.get(i);
			tab.stop();
		}
    	
    	Stack newTabStack = getStack(currentAccount, newPos);
		for (int i = 0; i < newTabStack.size(); ++i) {
			TabItem tab = (TabItem) newTabStack.get(i);
			if (i == newTabStack.size() - 1) {
				tab.onAttach(this);
			}
			else {
				tab.stop();
			}
		}
    }
    
    /**
     * Stops every tab item of every account; missing stacks are skipped.
     */
    final void pauseAllTabs() {
    	int i = 0;
		while (i < accounts.size()) {
			Account account = (Account) accounts.get(i);
			
			for (int j = 0; j < TabType.values().length; ++j) {
				Stack stack = getStack(account, j);
				if (stack == null) continue;
				
				for (int k = 0; k < stack.size(); ++k) {
					TabItem tab = (TabItem) stack.get(k);
					tab.stop();
				}
			}
			
			++i;
		}
    }
    
    /**
     * Opens a new page on top of the tab given by tab.type. The pager item is destroyed, the
     * current top timeline gets a copy of its adapter, the new item is pushed, and the pager item
     * is built again.
     */
    @Override
    public final void addTab(TabItem tab) {
    	DebugLog.verbose(tab);
    	
    	int index = tab.type;
    	
    	DebugLog.verbose(Integer.valueOf(index));
    	
    	Fragment fragment = pagerAdapter.getFragment(index);

		pagerAdapter.destroyItem(null, index, fragment);

		Stack stack = (Stack) ((List) timelines.get(currentAccount.getId())).get(index);
		final TabItem item = (TabItem) stack.get(stack.size() - 1);
		
		if (item instanceof TweetTimeline) {
			final TweetTimeline timeline = (TweetTimeline) item;
			final TweetAdapter oldAdapter = timeline.getAdapter();
			if (item != null && oldAdapter != null) {
				timeline.setAdapter(oldAdapter.copy());
			}
		}
		
    	final Account account = currentAccount;
    	final List stacks = (List) timelines.get(account.getId());
    	
    	if (stacks != null) {
    		Stack parentStack = (Stack) stacks.get(index);
    		if (parentStack != null) {
    			// The group is the item's depth: pushing onto a stack of one root item gives group
    			// 1.
    			tab.setGroup(parentStack.size());
  	    	
    			parentStack.push(tab);
	    	}
    	}

    	pagerAdapter.instantiateItem(findViewById(R.id.pager), index);
		pagerAdapter.finishUpdate(null);
    	
		// The dummy pages mirror home and profile, so they must follow when those pages change.
		if (index == TabType.HOME.ordinal() || index == TabType.PROFILE.ordinal()) {
			updateDummyViews();
		}
    }
    
    /**
     * Closes the top page of a tab and releases it. The root item is never popped, so this returns
     * false for a stack of one, which the back key uses to decide on quitting.
     */
    private boolean popTabPage(int index) {
		final Stack stack = getStack(currentAccount, index);
		if (stack.size() > 1) {
			Fragment fragment = pagerAdapter.getFragment(index);

			pagerAdapter.destroyItem(null, index, fragment);

			TabItem item = (TabItem) stack.pop();
			item.release();

			pagerAdapter.instantiateItem(findViewById(R.id.pager), index);
			pagerAdapter.finishUpdate(null);

			onTabChanged(index);
			
			if (index == TabType.HOME.ordinal() || index == TabType.PROFILE.ordinal()) {
				updateDummyViews();
			}
			
			return true;
		}
		return false;
	}

	@Override
	public final TabItem getTab(int index) {
		final Account account = this.currentAccount;

		if (timelines.get(account.getId()) != null) {
			if (((List) timelines.get(account.getId())).get(index) != null) {
				return (TabItem) ((Stack) ((List) timelines.get(account.getId())).get(index)).peek();
			}
		}
		return null;
	}

	/**
	 * Null when no stacks exist for the account or after onDestroy; an index past the list throws.
	 */
	private Stack getStack(Account account, int index) {
		if (timelines == null || timelines.get(account.getId()) == null) {
			return null;
		}
		
		return (Stack) ((List) timelines.get(account.getId())).get(index);
	}



    
    /**
     * The old dialog's dismiss listener is removed before it is dismissed, so its dismiss handling
     * does not run. showProgress then clears tweetDialog, which is why the new dialog is assigned
     * last.
     */
    @Override
    public final void setDialog(TweetSendingDialog dialog) {
    	if (tweetDialog != null) {
    		tweetDialog.setOnDismissListener(null);
    		tweetDialog.dismiss();
    	}
    	
    	showProgress();
    	tweetDialog = dialog;
    }
    
    @Override
    public final TweetSendingDialog getCurrentTabType() {
    	return tweetDialog;
    }

    /**
     * True while a compose dialog is tracked.
     */
    @Override
    public final boolean isActive() {
        return tweetDialog != null;
    }

	/**
	 * Tears down in dependency order: ads and billing first, then caches and the home refresh,
	 * while the timelines map still exists, then every shared field. getTab and removeCache read
	 * timelines, so they must come before it is cleared.
	 */
	@Override
	protected void onDestroy() {
		DebugLog.verboseMark();
		
        super.onDestroy();

        // onCreate found no account and finished before it built the screen
        if (currentAccount == null) {
            instance = null;
            return;
        }

        if (adView != null) {
        	adView.destroy();
        }


		// Destroy the IAB helper.
		DebugLog.verbose("BillingAPI_v3", "Destroying helper.");
		if (billingHelper != null) {
			try {
				billingHelper.dispose();
			}
			catch (Exception e) { }
			billingHelper = null;
		}

		if (AppInfo.isDebugEnabled(getApplicationContext())) {
			DebugLog.verbose("CacheCount0 = " + TimelineElement.getCacheCount(getApplicationContext()));
		}
		TimelineElement.removeCache(getApplicationContext(), timelines);
		if (AppInfo.isDebugEnabled(getApplicationContext())) {
			DebugLog.verbose("CacheCount1 = " + TimelineElement.getCacheCount(getApplicationContext()));
		}


		refreshTask = null;

		TweetTimeline fragment = (TweetTimeline) getTab(currentAccount.getId(), TabType.HOME);
		if (fragment != null) {
			fragment.cancelRefresh(false);
		}
		
        ImageCache.destroy();
        // Drops the compose dialog reference and hides the title bar.
        showProgress();
        
        if (messageHandler != null) {
        	messageHandler.removeCallbacksAndMessages(null);
        	messageHandler = null;
        }
		
        ColoringCache.clearCache();
        
        SubMenuDialog.clearShown();
        pauseAllTabs();

        timelines.clear();
	    timelines = null;
        accounts.clear();
	    accounts = null;
	    currentAccount = null;
    	pagerAdapter = null;
        pager = null;
        
    	DatabaseHelper.closeInstance();

    	UserCache.release();
    	
        destroyAdViews();
        BackgroundImageTask.clearCache();

        instance = null;

		if (pendingHandler != null) {
			pendingHandler.removeCallbacksAndMessages(null);
			pendingHandler = null;
		}

    }

    /**
     * Clears and destroys ad WebViews before removing every child of the ad area; any error is
     * swallowed.
     */
    private void destroyAdViews() {
    	try {
	        ViewGroup adViewGroup = (ViewGroup) findViewById(R.id.tabview_ad_layout);
	        if (adViewGroup != null) {
	        	if (adViewGroup.getChildCount() > 0) {
	        		int childCount = adViewGroup.getChildCount();
	    			for (int i = 0; i < childCount; ++i) {
	    				View child = adViewGroup.getChildAt(i);
	    				if (child instanceof WebView) {
	    					WebView webView = (WebView) adViewGroup.getChildAt(i);
		    				webView.clearHistory();
		    	            webView.clearFormData();
		    	            webView.clearCache(true);
	    					webView.destroy();
	    				}
	    			}
	        	}
	        	
	        	adViewGroup.removeAllViews();
	        }
    	} catch (Exception e) { }
    }

    

	/**
	 * Back: leave multi-reply mode, else close the current tab's top page, else quit. When
	 * isHideShutdownDialog is false the activity finishes at once; otherwise a confirmation dialog
	 * is shown first. Menu opens the footer menu unless multi-reply is active.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	if (multiReplyMode) {
	    		cancelMultiReplyMode();
		    	return true;
	    	}
	    	
	    	if (popTabPage(pager.getCurrentItem())) {
				return true;
				
			}
			else {
		    	if (!AppPreferences.isHideShutdownDialog()) {
		    		finish();
		    		return true;
		    	}

			   	confirmDialog = DialogFactory.newOkCancelDialog(
						TabViewActivity.this,
						getString(R.string.dialog_message_confirm_terminate),
						new ShutdownConfirmListener(this));

				confirmDialog.show();
	    		return true;
			}
		case KeyEvent.KEYCODE_MENU:
			if (multiReplyMode) return true;

			showFooterMenu();
			return true;
		}
	    return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Same as one back press on the current tab, without the quit fallback.
	 */
	public void closeTabPage(View currentTab) {
		popTabPage(pager.getCurrentItem());
	}
	

	/**
	 * Scrolls whichever list the current page holds to its start. The timeline list selects
	 * position 1, the other lists position 0; ids not present on the page are skipped.
	 */
	public void moveToTop(View view) {
		DebugLog.verbose(view);

		View fragLayout = pagerAdapter.getFragment(pager.getCurrentItem()).getView();
		if (fragLayout != null) {
			PullToRefreshListView list = (PullToRefreshListView) fragLayout.findViewById(R.id.ptr_list);
			if (list != null) {
				list.clearBusy();
				list.setSelection(1);
			}
			
			selectListItemTop(fragLayout, R.id.tab_users_user_list_view);
			selectListItemTop(fragLayout, R.id.tab_lists_list);
			selectListItemTop(fragLayout, R.id.tab_search_history_list);
			selectListItemTop(fragLayout, R.id.tab_mute_list);
		}
	}

	/**
	 * With an empty timeline list, count - 1 passes -1 to setSelection.
	 */
	public void moveToBottom(View view) {
		DebugLog.verbose(view);

		View fragLayout = pagerAdapter.getFragment(pager.getCurrentItem()).getView();
		if (fragLayout != null) {

			PullToRefreshListView list = (PullToRefreshListView) fragLayout.findViewById(R.id.ptr_list);
			if (list != null) {
				int count = list.getCount();
				list.clearBusy();
				list.setSelection(count - 1);
			}
			
			selectListItemBottom(fragLayout, R.id.tab_users_user_list_view);
			selectListItemBottom(fragLayout, R.id.tab_lists_list);
			selectListItemBottom(fragLayout, R.id.tab_search_history_list);
			selectListItemBottom(fragLayout, R.id.tab_mute_list);
		}
	}

	/**
	 * Most pages lack a given list id; the null check skips those.
	 */
	private static void selectListItemTop(View fragLayout, int viewId) {
		ListView list = (ListView) fragLayout.findViewById(viewId);
		if (list != null) {
			list.setSelection(0);
		}
	}

	private static void selectListItemBottom(View fragLayout, int viewId) {
		ListView list = (ListView) fragLayout.findViewById(viewId);
		if (list != null) {
			list.setSelection(list.getCount() - 1);
		}
	}


	@Override
	public final void clearCache() {
		Intent intent = new Intent(TabViewActivity.this, SelectAccountActivity.class);
        startActivityForResult(intent, 200);
	}


	public void showHelp(View button) {
		DebugLog.verbose(button);

	    Toast.makeText(getApplicationContext(), "ヘルプは未実装です", Toast.LENGTH_LONG).show();
	}

	/**
	 * The new dialog is built before the check; if one is already open, the yes/no confirm takes
	 * it and decides whether it replaces the old one.
	 */
	public void showNewTweetDialog(View button) {
		DebugLog.verbose(button);
		
 		final TweetSendingDialog dialog = new TweetSendingDialog(this, this, currentAccount, "", TweetType.NEW);

       	if (isActive()) {  // already opened
        	confirmDialog = DialogFactory.newYesNoDialog(this, getString(R.string.tweet_sending_header), getString(R.string.tweet_sending_cancel_dialog), new NewTweetConfirmListener(this, dialog));
        	confirmDialog.show();
        }
        else {
        	setDialog(dialog);
        	dialog.show();
        }
	}

    /**
     * Forgets the tracked compose dialog and hides the title bar; the dialog itself is not
     * dismissed here.
     */
    @Override
    public final void showProgress() {
    	tweetDialog = null;
    	hideTitleBar();
    }
    
    /**
     * Returns the dialog without showing it; the caller shows it.
     */
    public final AppDialog showConfirmDialog(View.OnClickListener listener) {
    	return DialogFactory.newYesNoDialog(this, getString(R.string.tweet_sending_header), getString(R.string.tweet_sending_cancel_dialog), listener);
    }
    
    public final AppDialog showDmSendConfirm(View.OnClickListener listener) {
    	return DialogFactory.newYesNoDialog(this, getString(R.string.new_dm_sending_header), getString(R.string.new_dm_sending_cancel_dialog), listener);
    }


	@Override
	public final void setDialog(DirectMessageDialog dialog) {
		dmDialog = dialog;
	}

	@Override
	public final DirectMessageDialog getDialog() {
		return dmDialog;
	}

	@Override
	public final boolean isPaused() {
		return dmDialog != null;
	}

	/**
	 * Counterpart of showProgress for the direct-message dialog.
	 */
	@Override
	public final void showMenu2() {
		dmDialog = null;
		hideTitleBar();
	}


	/**
	 * Reloads the current page when it is a lists page, a trend search, a profile or a timeline;
	 * other page kinds ignore the button. The reload button starts spinning before the page
	 * reloads.
	 */
	public void reloadTabPage(View button) {
		DebugLog.verbose(button);

		Fragment pager = pagerAdapter.getFragment(this.pager.getCurrentItem());
		View fragLayout = pager.getView();

		if (fragLayout instanceof FrameLayout) {
			View view = ((FrameLayout) fragLayout).getChildAt(0);

			if (view instanceof TabLists
					|| (view instanceof TabSearch && ((TabSearch) view).isTrendType())
					|| view instanceof TabProfile
					|| view instanceof TabTimeline) {
				saveState();
				((TabPage) view).onCreatePage();
			}
		}
	}

	/**
	 * Starts the reload button spinning; restoreState stops it.
	 */
	@Override
	public final void saveState() {
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);

		ImageView reloadButton = (ImageView) findViewById(R.id.tabview_bottom_reload_button);
		reloadButton.startAnimation(anim);
	}
	
	@Override
	public final void restoreState() {
		ImageView reloadButton = (ImageView) findViewById(R.id.tabview_bottom_reload_button);
		reloadButton.clearAnimation();
	}
	

	public void showMenu(View button) {
		DebugLog.verbose(button);

		showFooterMenu();
	}

	
	/**
	 * Refreshes one tab of an account. With only the root item, the page view is told about the
	 * element directly. With a page open on top, a fetch of newer tweets runs for the root
	 * timeline. After HOME, the loop runs once more for MENTIONS when simultaneous refresh is on.
	 */
	private void notifyTab(TabType tab, TimelineElement element, Account account) {
		while (true) {
			if (timelines == null || account == null) return;

			final List stack = (List) timelines.get(account.getId());
			if (stack == null || tab == null) return;
			
			final Stack s = (Stack) stack.get(tab.ordinal());
			if (s == null) return;
			
			final int size = s.size();
			if (size == 1) {
				if (pagerAdapter == null) return;
				
				Fragment fragment = pagerAdapter.getFragment(tab.ordinal());
				if (fragment == null) return;
				
				View layout = fragment.getView();
				if (layout == null) return;

				final TabPage tabPage = (TabPage) ((FrameLayout) layout).getChildAt(0);
				// The spin starts before the null check, so it runs even if the page has no view.
				saveState();
				if (tabPage == null) return;

				tabPage.onElementChanged(false, element);
				return;

			}
			else if (size < 2) return;

			final TweetTimeline timeline = (TweetTimeline) s.get(0);
			new NewerTweetsTask(null, timeline, account, this, false, null, element).execute(new Void[0]);
			
			if (tab != TabType.HOME || !AppPreferences.isSimultaneousRefresh()) return;
			tab = TabType.MENTIONS;
			// The MENTIONS pass carries no element; MENTIONS is not HOME, so the loop ends after
			// it.
			element = null;
		}
	}

	/**
	 * Adds a new status to an account's home timeline. For the current account with auto-refresh
	 * on, the normal refresh path runs. Otherwise the element is inserted at the top of the
	 * adapter, keeping the visible tweet in place.
	 */
	public final void onNewStatus(Status status, Account account) {
		TabItem tab = null;
		tab = (TabItem) ((Stack) ((List) timelines.get(account.getId())).get(TabType.HOME.ordinal())).get(0);

		TimelineElement[] element = new TimelineElement[1];
		if (tab instanceof TweetTimeline) {
			element = (TimelineElement[]) TimelineElement.convertStatus(status, (TweetTimeline) tab).toArray(new TimelineElement[0]);
			// The converted element is marked unread and flagged as not yet received.
			element[0].setUnread(true);
			element[0].setIsUnreceivedTweet(true);
		}


		if (AppPreferences.isAutoRefreshAfterTweet() && currentAccount.getId() == account.getId()) {
			notifyTab(TabType.HOME, element[0], account);
		}
		else {
			if (tab instanceof TweetTimeline) {
				final TweetTimeline timeline = (TweetTimeline) tab;
				final TweetAdapter adapter = timeline.getAdapter();
				if (adapter == null) return;
				
				final TabTimeline view = (TabTimeline) timeline.getView();

				// first list position visible at the top
				int itemIndex = -1;
				PullToRefreshListView list = (PullToRefreshListView) view.findViewById(R.id.ptr_list);
				if (list != null) {
					// Scans down from the top of the list at half its width until a row is hit,
					// finding the first visible position.
					for (int y = 0; y < list.getHeight(); ++y) {
						itemIndex = list.pointToPosition(list.getWidth() / 2, y);
						
						if (itemIndex >= 0) break;
					}
				}

				long tweetId = -1;
				
				if (adapter.getCount() > 0 && itemIndex >= 0 && adapter.getCount() > itemIndex) {
					TimelineElement te = (TimelineElement) adapter.getItem(itemIndex);
					tweetId = te.getTweetId();
				}
				
				boolean contains = false;
				synchronized (adapter) {
					// Only the first ten items are checked. If any has an id at least as large as
					// the new one, the element counts as present and is not inserted; e.g. a top
					// item with id 500 blocks a new tweet with id 480.
					for (int k = 0; k < 10 && k < adapter.getCount(); ++k) {
						if (((TimelineElement) adapter.getItem(k)).getTweetId() >= element[0].getTweetId()) {
							contains = true;
							break;
						}
					}
					if (!contains) {
						adapter.insert(element[0], 0);
					}
				}

				if (!contains) {
					MemoryManager.addCount(1);

					// keep the previously visible tweet in place
					if (tweetId >= 0 && list != null) {
						// After inserting at 0 the remembered tweet has moved down one row;
						// selecting it again keeps the same tweet at the top of the view.
						for (int k = 0; k < adapter.getCount(); ++k) {
							if (((TimelineElement) adapter.getItem(k)).getTweetId() == tweetId) {
								list.setSelection(k);
								break;
							}
						}
					}
				}

				// The unread count is recomputed whether or not anything was inserted.
				timeline.countUnread();
			}
		}
	}


	public final void refreshMentionsTab() {
		notifyTab(TabType.MENTIONS, null, currentAccount);
	}

	public final void refreshDmTab(Account account) {
		notifyTab(TabType.DM, null, account);
	}

	/**
	 * Reloads the lists page; the reload spin starts only when that page is on screen.
	 */
	public final void refreshListsTab() {
		int index = TabType.LISTS.ordinal();

		Fragment fragment = pagerAdapter.getFragment(index);
		if (fragment != null) {
			View v = fragment.getView();
			if (v instanceof FrameLayout) {
				FrameLayout vg = (FrameLayout) v;
				if (vg.getChildCount() > 0) {
					View tabPage = vg.getChildAt(0);
					if (tabPage instanceof TabLists) {
						if (pager.getCurrentItem() == index) {
							saveState();
						}
						((TabLists) tabPage).onCreatePage();
					}
				}
			}
		}

	}

	/**
	 * Same as refreshListsTab, for the profile page.
	 */
	public final void refreshProfileTab() {
		int index = TabType.PROFILE.ordinal();

		Fragment fragment = pagerAdapter.getFragment(index);
		if (fragment != null) {
			View v = fragment.getView();
			if (v instanceof FrameLayout) {
				FrameLayout vg = (FrameLayout) v;
				if (vg.getChildCount() > 0) {
					View tabPage = vg.getChildAt(0);
					if (tabPage instanceof TabProfile) {
						if (pager.getCurrentItem() == index) {
							saveState();
						}
						((TabProfile) tabPage).onCreatePage();
					}
				}
			}
		}
	}

	/**
	 * Refreshes the mute list when the profile page's root view is a TabMute; otherwise nothing
	 * happens.
	 */
	@Override
	public final void quit() {
		int index = TabType.PROFILE.ordinal();

		Fragment fragment = pagerAdapter.getFragment(index);
		if (fragment != null) {
			View v = fragment.getView();
			if (v instanceof FrameLayout) {
				FrameLayout vg = (FrameLayout) v;
				if (vg.getChildCount() > 0) {
					View tabPage = vg.getChildAt(0);
					if (tabPage instanceof TabMute) {
						((TabMute) tabPage).refreshList();
					}
				}
			}
		}
	}

    /**
     * Mute rules are reapplied to the loaded timelines in the background. Meanwhile the account's
     * counted timelines have their unread marks recalculated.
     */
    @Override
    public final void removeAccount(long userId) {
    	new MuteReapplyTask(this, userId).execute(new Void[0]);


  		markStackRead(userId, TabType.HOME);
  		markStackRead(userId, TabType.MENTIONS);
  		markStackRead(userId, TabType.DM);
    }

	/**
	 * Marks as read every element of the tab's root timeline that the timeline no longer accepts,
	 * then recounts. Accepted elements keep their read state.
	 */
	private void markStackRead(long userId, TabType type) {
		List stackList = (List) timelines.get(userId);
    	if (stackList == null) return;
    	
    	Stack mentionsStack = (Stack) stackList.get(type.ordinal());
    	if (mentionsStack.size() > 0) {
    		TabItem item = (TabItem) mentionsStack.get(0);
    		if (item != null && item instanceof TweetTimeline) {
    			TweetTimeline timeline = (TweetTimeline) item;
    			
    			for (TimelineElement element: (List<TimelineElement>) timeline.getAdapter().getItemList()) {
    				if (!timeline.accepts(element)) {
    					element.setUnread(false);
    				}
    			}
    
    			timeline.countUnread();
    		}
    	}
	}
    

    /**
     * Request codes: 100 and 103 hand a camera or gallery URI to imageCallback; 101 and 104 take a
     * camera or gallery image into the crop activity; 106 receives the 256 by 256 crop as a
     * bitmap; 102 and 105 hand a URI to the background image dialog. The billing helper sees every
     * result first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	DebugLog.verbose(Integer.valueOf(requestCode), Integer.valueOf(resultCode), data);
    	
		// Pass on the activity result to the helper for handling
    	if (billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data)) {
	        DebugLog.verbose("BillingAPI_v3", "onActivityResult handled by IABUtil.");
	        return;
	    }

	    // Camera result: the URI in the result wins, else the MediaStore entry created before the
	    // launch is used.
	    if (requestCode == 100) {
	    	if (resultCode == Activity.RESULT_OK && imageCallback != null) {
	    		DebugLog.verbose("mImageUri = " + imageUri);
	    		
	    		Uri uri = imageUri;
	    		if (data != null && data.getData() != null) {
		    		uri = data.getData();
	    		}
		    	
		    	imageCallback.onUriReceived(uri);
	    	}
        	imageUri = null;
	    }
	    else if (requestCode == 101) {
	    	if (resultCode == Activity.RESULT_OK) {
				Uri cameraUri = imageUri;

	    		DebugLog.verbose("uri = " + cameraUri);
		    	
	    		Uri uri = cameraUri;
	    		if (data != null && data.getData() != null) {
		    		uri = data.getData();
	    		}

	    		if (uri != null) {
					// Crop asks for a square 256 by 256 image returned as data; code 106 receives
					// it.
					imageUri = uri;
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setData(uri);
                    intent.putExtra("outputX", 256);
                    intent.putExtra("outputY", 256);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", true);
                    
                    startActivityForResult(intent, 106);
                    return;
				}
	    		else {
	    			handleImageResult((Bitmap) null);
	    		}
	    	}
	    	else {
	    		handleImageResult((Bitmap) null);
	    	}
	    }
	    else if (requestCode == 103) {
	    	if (resultCode == Activity.RESULT_OK && imageCallback != null) {
	    		Uri uri = null;
	    		if (data != null && data.getData() != null) {
		    		uri = data.getData();
	    		}
		    	
		    	imageCallback.onUriReceived(uri);
	    	}
        	imageUri = null;
	    }
	    else if (requestCode == 104) {
	    	if (resultCode == Activity.RESULT_OK) {
	    		Uri uri = null;
	    		if (data != null && data.getData() != null) {
		    		uri = data.getData();
	    		}
	    		if (uri != null) {
	        		DebugLog.verbose("uri = " + uri);

	    			File mediaFile = AppInfo.getFileFromUri(this, uri);
		    		DebugLog.verbose("mediaFile = " + mediaFile);

		    		if (mediaFile != null) {
			    		uri = AppInfo.getUriFromFile(this, mediaFile);
			    		DebugLog.verbose("uri2 = " + uri);
			    	}
	    		}
	    		
	    		if (uri != null) {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setData(uri);
                    intent.putExtra("outputX", 256);
                    intent.putExtra("outputY", 256);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", true);
                    
                    startActivityForResult(intent, 106);
                    return;
	    		}
	    		else {
	    			handleImageResult((Bitmap) null);
	    		}
	    	}
	    	else {
	    		handleImageResult((Bitmap) null);
	    	}
	    }
	    else if (requestCode == 102) {
	    	if (resultCode == Activity.RESULT_OK) {
	    		DebugLog.verbose("mImageUri = " + imageUri);
	    		
	    		Uri uri = imageUri;
	    		if (data != null && data.getData() != null) {
		    		uri = data.getData();
	    		}
	    		handleUriResult(uri);
	    	}
	    	else {
	    		handleUriResult(null);
	    	}
        	imageUri = null;
	    }
	    else if (requestCode == 105) {
	    	if (resultCode == Activity.RESULT_OK) {
	    		Uri uri = null;
	    		if (data != null && data.getData() != null) {
		    		uri = data.getData();
	    		}
	    		handleUriResult(uri);
	    	}
	    	else {
	    		handleUriResult(null);
	    	}
        	imageUri = null;
	    }
	    else if (requestCode == 106) {
	    	if (resultCode == Activity.RESULT_OK) {
		    	Bitmap bitmap = null;

	    		// The cropped image arrives as a parcelable bitmap under the "data" extra.
	    		if (data != null && data.getExtras() != null) {
	    			bitmap = (Bitmap) data.getExtras().getParcelable("data");
	    		}
	    		
	    		handleImageResult(bitmap);
	    	}
	    	else {
	    		handleImageResult((Bitmap) null);
	    	}
        	imageUri = null;
	    }

    }

	private void handleImageResult(final Bitmap bitmap) {
		// handleMessage is called directly, so the first attempt runs at once on this thread. It
		// retries while the activity is not yet resumed.
		new PickedImageHandler(this, bitmap).handleMessage(new Message());
	}

	/**
	 * As with handleImageResult, the handler's first attempt runs directly on this thread.
	 */
	private void handleUriResult(final Uri uri) {
		DebugLog.verbose(uri);
		
		new BgImageDialogHandler(this, uri).handleMessage(new Message());
	}

	/**
	 * Stores the new intent so later onStart and onRestart calls read its extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		DebugLog.verbose(intent);
		super.onNewIntent(intent);
		
		setIntent(intent);
	}


	/**
	 * Passes an action on a tweet to every timeline item of every stack of the current account,
	 * not only the visible pages.
	 */
	@Override
	public final void appendTimeline(TimelineElement target, TweetAction action) {
		if (timelines == null || currentAccount == null) return;
		
		List stack = (List) timelines.get(currentAccount.getId());
		if (stack == null) return;

		Iterator i = stack.iterator();
		while (i.hasNext()) {
			Stack tabs = (Stack) i.next();
			if (tabs == null) continue;

			Iterator j = tabs.iterator();
			while (j.hasNext()) {
				TabItem tab = (TabItem) j.next();
				if (tab != null && tab instanceof TweetTimeline) {
					TweetTimeline timeline = (TweetTimeline) tab;
					timeline.updateTweet(target, action);
				}
			}
		}
	}

	/**
	 * Saves the query to the search history and as a hashtag, then reloads the history on the
	 * search page's topmost view.
	 */
	@Override
	public final void showMessage(String query) {
		SearchHistoryItem.saveHistory(getApplicationContext(), new SearchHistoryItem(SearchType.TWEET, query));
		HashtagEntry.saveHashtag(getApplicationContext(), new HashtagEntry(query));

		View fragmentView = pagerAdapter.getSearchView();
		DebugLog.verbose("fragmentView = " + fragmentView);
		if (fragmentView instanceof FrameLayout) {
			FrameLayout pager = (FrameLayout) fragmentView;
			View view = pager.getChildAt(pager.getChildCount() - 1);
			if (view instanceof TabSearch) {
				TabSearch search = (TabSearch) view;
				search.reloadHistory();
				search.refreshHistoryView();
			}
		}

	}
	

 	/**
 	 * Set by showFooterMenu; resetFooterButton uses it, so the menu must have been shown first.
 	 */
 	private View menuButtonView;

	/**
	 * Highlights the menu button and opens the footer menu at the bottom right, just above the
	 * footer.
	 */
	private void showFooterMenu() {
		View guideView = findViewById(BottomButton.values()[BottomButton.MENU.ordinal()].getButtonId());
		menuButtonView = guideView.findViewById(R.id.tabview_bottom_button_base);
		
		int resId = ColoringCache.getAttrResourceId(this, 34);
		menuButtonView.setBackgroundResource(resId);
		menuButtonView.setPadding(0, 0, 0, 0);

	    footerMenuDialog = new MenuDialog(TabViewActivity.this, currentAccount, this);

		Window window = footerMenuDialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
		windowParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		// Example: a footer height of 48 px plus an ad height of 50 px while ads show puts the
		// menu 98 px above the bottom.
		windowParams.y = getResources().getDimensionPixelSize(R.dimen.footer_icon_height);
        if (isAdVisible()) {
        	windowParams.y += getResources().getDimensionPixelSize(R.dimen.adview_height);
        }

		window.setAttributes(windowParams);
		

        footerMenuDialog.show();
	}

	private boolean isAdVisible() {
	    return findViewById(R.id.tabview_ad_layout).getVisibility() == View.VISIBLE;
	}


    
    /**
     * Places the new-tweet guide just above the footer and, when visible, the ad area; a dialog
     * already on screen is told its attributes changed.
     */
    final void adjustFooterWindow() {
        // ダイアログの位置
        if (guideDialog != null) {
	        Window window = guideDialog.getWindow();
	        WindowManager.LayoutParams windowParams = window.getAttributes();
			windowParams.gravity = Gravity.BOTTOM;
	        windowParams.y = getResources().getDimensionPixelSize(R.dimen.footer_icon_height);
	        if (isAdVisible()) {
	        	windowParams.y += getResources().getDimensionPixelSize(R.dimen.adview_height);
	        }
			window.setAttributes(windowParams);
			
			if (guideDialog.isShowing()) {
				guideDialog.onWindowAttributesChanged(windowParams);
			}
        }
    }
    
    /**
     * Restores the menu button's normal background after the footer menu closes.
     */
    public final void resetFooterButton() {
    	int resId = ColoringCache.getAttrResourceId(this, 33);
		menuButtonView.setBackgroundResource(resId);
		menuButtonView.setPadding(0, 0, 0, 0);
    }

	
	/**
	 * Ignored in multi-reply mode, whose own bar replaces the footer.
	 */
	public final void setFooterVisibility(final int visibility) {
    	if (multiReplyMode) return;
		
    	findViewById(R.id.tabview_twitbird).setVisibility(visibility);
    	findViewById(R.id.tabview_bottom_buttons).setVisibility(visibility);
	}
	

	@Override
	public final void addItem(UriCallback callback) {
		insertItem(callback, 100);
	}

	/**
	 * Creates an empty MediaStore image entry and launches a camera chooser that writes into it.
	 * The entry's URI is kept so the result can fall back to it. If the insert is unsupported, the
	 * error is logged and nothing is launched.
	 */
	@Override
	public final void insertItem(UriCallback callback, int requestCode) {
    	imageCallback = callback;

		String file = "CIGAR" + System.currentTimeMillis() + ".jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	
		try {
			imageUri = getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			DebugLog.verbose("mImageUri = " + imageUri);
	        
	        Intent intent = new Intent();
	        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	        
	        startActivityForResult(Intent.createChooser(intent, "camera"), requestCode);
		}
		catch (UnsupportedOperationException e) {
			DebugLog.logException(e);
		}
	}

    /**
     * Same camera launch as insertItem, but with code 101, whose result goes on to cropping
     * instead of to a callback.
     */
    @Override
    public final void startStreaming() {
		String file = "CIGAR" + System.currentTimeMillis() + ".jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		
		try {
			imageUri = getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	
	        Intent intent = new Intent();
	        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	        
	        startActivityForResult(Intent.createChooser(intent, "camera"), 101);
		}
		catch (UnsupportedOperationException e) {
			DebugLog.logException(e);
		}
    }

    @Override
    public final void removeItem(UriCallback callback) {
    	removeItemAt(callback, 103);
    }

    /**
     * Opens the gallery picker; imageUri is cleared since a pick has no file to fall back on.
     */
    @Override
    public final void removeItemAt(UriCallback callback, int requestCode) {
    	imageCallback = callback;
    	imageUri = null;
    	
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Gallery pick with code 104, whose result goes on to cropping.
     */
    @Override
    public final void stopStreaming() {
    	imageUri = null;
    	
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 104);
    }

	/**
	 * The callback is replaced before the follow check task starts.
	 */
	private void refreshUserInfo(final boolean auto) {
		tabLoader = new NewTweetGuideCallback(this, auto);
    	new FollowCheckTask(this).execute(new Void[0]);
	}
	


    public final void showTitleMessage(CharSequence msg) {
    	showTitleBar(msg, false);
	}

    public final void showTitleProgress(CharSequence msg) {
    	showTitleBar(msg, true);
	}

	/**
	 * Progress mode keeps the bar up. A plain message slides in and then slides out again.
	 */
	private void showTitleBar(CharSequence msg, boolean semaphoreMode) {
		// A null message does nothing; otherwise the rate-limit line is hidden and the bar slides
		// in.
		if (msg == null) return;
		
		LinearLayout titleBar = (LinearLayout) findViewById(R.id.tabview_layout_title_bar);
		titleBar.setVisibility(View.VISIBLE);
		
		TextView titleBarMessage = (TextView) findViewById(R.id.tabview_title_bar_message);
		titleBarMessage.setText(msg);
		titleBarMessage.setVisibility(View.VISIBLE);

		TextView titleBarRateLimitMessage = (TextView) findViewById(R.id.tabview_title_bar_rate_limit_message);
		titleBarRateLimitMessage.setVisibility(View.GONE);
		
		ProgressBar titleBarProgress = (ProgressBar) findViewById(R.id.tabview_title_bar_progress);
		if (semaphoreMode) {
			titleBarProgress.setVisibility(View.VISIBLE);
		}
		else {
			titleBarProgress.setVisibility(View.GONE);
		}

		animateTitleBar(semaphoreMode);
	}

	
	/**
	 * Shows either message or both in the title bar, each hidden when null; nothing happens when
	 * both are null. It never shows the progress spinner.
	 */
	public final void showTitleMessages(CharSequence msg1, CharSequence msg2) {
		if (msg1 == null && msg2 == null) return;

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.tabview_layout_title_bar);
		titleBar.setVisibility(View.VISIBLE);

		TextView titleBarMessage = (TextView) findViewById(R.id.tabview_title_bar_message);
		titleBarMessage.setVisibility(msg1 == null ? View.GONE : View.VISIBLE);
		
		if (msg1 != null) {
			titleBarMessage.setText(msg1);
		}
		
		TextView titleBarRateLimitMessage = (TextView) findViewById(R.id.tabview_title_bar_rate_limit_message);
		titleBarRateLimitMessage.setVisibility(msg2 == null ? View.GONE : View.VISIBLE);
		
		if (msg2 != null) {
			titleBarRateLimitMessage.setText(msg2);
		}

		ProgressBar titleBarProgress = (ProgressBar) findViewById(R.id.tabview_title_bar_progress);
		titleBarProgress.setVisibility(View.GONE);
		
		animateTitleBar(false);
	}

	private void animateTitleBar(final boolean semaphoreMode) {
		final LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.tabview_layout_title_bar);
		TranslateAnimation anime = new TranslateAnimation(0, 0, -layoutTitle.getHeight(), 0);
		
		final float density = getResources().getDisplayMetrics().density;
		// The length follows the bar's height in dp at 22 ms per dp; e.g. a 96 px bar at density 2
		// is 48 dp, which gives 1056 ms.
		anime.setDuration((int) (layoutTitle.getHeight() / density) * 22);
		anime.setFillAfter(true);
		anime.setAnimationListener(new TitleBarSlideInListener(this, semaphoreMode));

		layoutTitle.startAnimation(anime);
	}
	

	public final void fadeOutTitleBar() {
		final LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.tabview_layout_title_bar);

		// Shrinks the bar vertically to nothing over one second, after a 0.8 second pause.
		ScaleAnimation anime = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
		anime.setDuration(1000L);
		anime.setStartOffset(800L);
		anime.setFillAfter(true);
		anime.setAnimationListener(new TitleBarFadeOutListener(this, layoutTitle));
		layoutTitle.startAnimation(anime);
	}

	private void hideTitleBar() {
		final LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.tabview_layout_title_bar);
		layoutTitle.setVisibility(View.GONE);
		// fillAfter keeps the last animation frame applied, so the animation is cleared along with
		// hiding the bar.
		layoutTitle.clearAnimation();
	}

    /**
     * Returns the adapter of the timeline just below the current tab's top page; e.g. with [home
     * timeline, detail page] it is the home timeline's. With only the root, or when that item is
     * not a timeline, the result is null.
     */
    public final TweetAdapter getCurrentAdapter() {
    	int tabIndex = pager.getCurrentItem();
    	
    	Stack stack = (Stack) ((List) timelines.get(currentAccount.getId())).get(tabIndex);
    	if (stack.size() >= 2) {
    		TabItem tab = (TabItem) stack.get(stack.size() - 2);
   		
    		if (tab instanceof TweetTimeline) {
    			TweetTimeline timeline = (TweetTimeline) tab;
    			return timeline.getAdapter();
    		}
    	}
    	
    	return null;
	}

    /**
     * Always the root of the current account's HOME stack, whatever page is open on top of it.
     */
    public final TweetAdapter getHomeAdapter() {
		TabItem tab = (TabItem) ((Stack) ((List) timelines.get(currentAccount.getId())).get(TabType.HOME.ordinal())).get(0);

		if (tab instanceof TweetTimeline) {
			TweetTimeline timeline = (TweetTimeline) tab;
			return timeline.getAdapter();
		}
    	
    	return null;
	}
	
    public final void setPurchaseListener(TweetDetailDialog dlg) {
    	purchaseListener = dlg;
    }
    
    public final boolean hasPurchaseListener() {
    	return purchaseListener != null;
    }
    
    public final void clearPurchaseListener() {
    	purchaseListener = null;
    }

	
	/**
	 * The order matters: the layout is sized for the new orientation first, then page images
	 * reload, then the ad area follows the orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		updateLayoutForOrientation();
		startReloadAnimationOfPages(true);
		updateAds();
	}
	
	/**
	 * 0 once onDestroy has nulled the pager.
	 */
	public final int getCurrentTabIndex() {
		if (pager != null) {
			return pager.getCurrentItem();
		}
		
		return 0;
	}

	/**
	 * Cancels queued image downloads before the activity finishes.
	 */
	@Override
	public void finish() {
		DebugLog.verbose("finish() -------------------------------------------------");

		ImageDownloadManager.cancelAll();
		
		super.finish();
	}

	/**
	 * Implicit intents have no component, so they leave lastActivityName as it was.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		
		if (intent != null && intent.getComponent() != null) {
			lastActivityName = intent.getComponent().getClassName(); 
		}
	}


	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		
		if (intent != null && intent.getComponent() != null) {
			lastActivityName = intent.getComponent().getClassName(); 
		}
	}

	/**
	 * Enters multi-reply mode with the given element as the first target. The timeline's top bar
	 * text and visibility are saved for cancelMultiReplyMode before being replaced by guidance.
	 * Any exception is logged and the mode is not entered.
	 */
	public final void setMultiReplyStart(TimelineElement element) {
		DebugLog.verboseMark();

		try {
	    	Rect r = new Rect();
	    	pager.getDrawingRect(r);
	    	int ww = getTab(getCurrentTabIndex()).getView().getWidth();
	    	// only while the pager rests on a page
	    	if (r.left % ww != 0) return;
	    	
	        TextView text = ((TextView) getTab(getCurrentTabIndex()).getView().findViewById(R.id.tab_timeline_ptr_bar));
	        LinearLayout bg = ((LinearLayout) getTab(getCurrentTabIndex()).getView().findViewById(R.id.tab_timeline_ptr_bar_bg));
	        Button backButton = ((Button) getTab(getCurrentTabIndex()).getView().findViewById(R.id.tab_timeline_ptr_back_button));
	
			if (text == null || bg == null || backButton == null) {
				return;
			}
	
	    	findViewById(R.id.tabview_bottom_buttons).setVisibility(View.GONE);
			findViewById(R.id.tabview_bottom_multi_buttons).setVisibility(View.VISIBLE);

	    	findViewById(R.id.tabview_twitbird).setVisibility(View.GONE);

	    	
	    	// Tweet id to screen name; the same tweet added twice keeps one entry.
	    	multiReplyMap = new HashMap();
	    	addMultiReplyTarget(element);
	
	    	multiReplyMode = true;
	    	
	    	pager.setIsForcedUnableToDrag(true);
	        
	        wasLayoutVisible = bg.getVisibility() == View.VISIBLE;
	    	savedTitle = text.getText().toString();
	        
	        text.setText(R.string.multi_reply_guidance);
			bg.setVisibility(View.VISIBLE);
	
			backButton.setVisibility(View.GONE);
	    }
		catch (Exception e) {
			DebugLog.logException(e);
		}
	}
	
	private HashMap multiReplyMap;
	private String savedTitle;
	private boolean wasLayoutVisible;
	
	public void cancelMultiReplyMode(View dontCare) {
		cancelMultiReplyMode();
	}
	/**
	 * Restores the footer, the pager drag and the saved bar text. The map is dropped so isTabOpen
	 * returns false for every id, and the list is told its data changed so rows redraw with that
	 * answer.
	 */
	public void cancelMultiReplyMode() {
        DebugLog.verboseMark();

		findViewById(R.id.tabview_bottom_multi_buttons).setVisibility(View.GONE);
		findViewById(R.id.tabview_bottom_buttons).setVisibility(View.VISIBLE);

		findViewById(R.id.tabview_twitbird).setVisibility(View.VISIBLE);

        
        
		multiReplyMode = false;
        multiReplyMap = null;

		pager.setIsForcedUnableToDrag(false);

        TextView text = ((TextView) getTab(getCurrentTabIndex()).getView().findViewById(R.id.tab_timeline_ptr_bar));
        LinearLayout bg = ((LinearLayout) getTab(getCurrentTabIndex()).getView().findViewById(R.id.tab_timeline_ptr_bar_bg));
        Button backButton = ((Button) getTab(getCurrentTabIndex()).getView().findViewById(R.id.tab_timeline_ptr_back_button));

    	backButton.setVisibility(View.VISIBLE);
        text.setText(savedTitle);
        if (!wasLayoutVisible) {
        	bg.setVisibility(View.GONE);
        }

    	Fragment pager = pagerAdapter.getFragment(this.pager.getCurrentItem());
		View fragLayout = pager.getView();

		if (fragLayout instanceof FrameLayout) {
			View view = ((FrameLayout) fragLayout).getChildAt(0);
			
			if (view instanceof TabTimeline) {
				((TabTimeline) view).getTweetAdapter().notifyDataSetChanged();
			}
		}
	}
	
	public void showMultiReplyDialog(View dontCare) {
		HashSet userSet = new HashSet();
		Iterator iterator = multiReplyMap.keySet().iterator();
		while (iterator.hasNext()) {
			Long key = (Long) iterator.next();
			
			String sn = (String) multiReplyMap.get(key);
			userSet.add(sn);
		}
		
		StringBuilder builder = new StringBuilder();
		if (AppPreferences.isMultiReplyDot() && userSet.size() > 1) builder.append(".");
		iterator = userSet.iterator();
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			
			builder.append("@");
			builder.append(name);
			builder.append(" ");
		}
		
		TweetSendingDialog dialog = new TweetSendingDialog(this, this, currentAccount, builder.toString(), TweetType.MULTI_REPLY);
		setDialog(dialog);
		dialog.show();

		cancelMultiReplyMode();
	}
	
	@Override
	public final boolean isAccountSet() {
		// Reports whether multi-reply mode is on.
		return multiReplyMode;
	}


	/**
	 * For RT elements the name comes from getRtUser instead of getSender.
	 */
	public final void addMultiReplyTarget(TimelineElement element) {
		String name = element.getSender().getScreenName();
		
		if (element.isRT()) {
			name = element.getRtUser().getScreenName();
		}

		multiReplyMap.put(element.getTweetId(), name);
	}
	
	public final void removeMultiReplyTarget(Long key) {
		multiReplyMap.remove(key);
	}


	/**
	 * False when multi-reply mode is off, since the map is null then.
	 */
	@Override
	public final boolean isTabOpen(Long key) {
		if (multiReplyMap == null) return false;

		return multiReplyMap.containsKey(key);
	}

	/**
	 * The position given to the last insertElement, returned by getCurrentTab.
	 */
	private int pendingPosition;
    @Override
    public final void insertElement(int selectTab, TimelineElement element) {
    	pendingPosition = selectTab;

		if (messageHandler == null) {
			messageHandler = new TimelineHandler(this);
		}

		Message msg = new Message();
    	msg.what = 0;
    	msg.obj = element;
		// Sent with a 500 ms delay and what = 0, so cancelPendingReload can still drop it within
		// that time.
		messageHandler.sendMessageDelayed(msg, 500L);
    }

	public static void setPendingReload(boolean alsoRefresh) {
		pendingReload = alsoRefresh;
	}

	public static boolean isPendingReload() {
		return pendingReload;
	}

	/**
	 * Removes only messages with what = 0, which is the kind insertElement sends.
	 */
	public static void cancelPendingReload() {
		if (messageHandler != null) {
			messageHandler.removeMessages(0);
		}
	}

	@Override
	public final int getCurrentTab() {
		return pendingPosition;
	}
	
	/**
	 * When the volume keys are set to switch accounts, up moves to the previous account and down
	 * to the next. Both the press and the release are consumed, so the volume does not change.
	 * Errors from the default dispatch are logged and the key is reported unhandled.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (AppPreferences.getVolumeKeyAction() == VolumeKeyAction.ACCOUNT_CHANGE) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switchAccount(-1);
				}
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (AppPreferences.getVolumeKeyAction() == VolumeKeyAction.ACCOUNT_CHANGE) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switchAccount(1);
				}
				return true;
			}
			break;
		}

		boolean superValue = false;
		try {
			superValue = super.dispatchKeyEvent(event);
		}
		catch (Exception e) {
			DebugLog.logException(e);
		}
		return superValue;
	}


	/**
	 * Covers the screen and, with more than one account, shows a progress dialog. The switch
	 * itself runs 50 ms later through a posted runnable, so the dialogs can be drawn first.
	 * Ignored in multi-reply mode.
	 */
	private void switchAccount(final int next) {
    	if (multiReplyMode) return;
		
		try {
			new ScreenCoverDialog(this).show();
			
			final ProgressDialog2 progress;
			
			if (accounts.size() > 1) {
				String message = getResources().getString(R.string.now_account_change);
				progress = new ProgressDialog2(TabViewActivity.this, message);
				progress.prepare();
				progress.show();
			}
			else {
				progress = null;
			}
			
			new Handler().postDelayed(new AccountSwitcher(this, next, progress), 50L);
		}
		catch (Exception e) {
			DebugLog.logException(e);
		}
	}


	/**
	 * Destroys and re-creates every pager item for the current account, giving each top timeline a
	 * copy of its adapter first.
	 */
	final void resetAllTabs() {
		final List stack = (List) timelines.get(currentAccount.getId());
		for (int i = 0; i < TabType.values().length; ++i) {
			final Fragment fragment = pagerAdapter.getFragment(i);

			pagerAdapter.destroyItem(null, i, fragment);
			
			Stack s = (Stack) stack.get(i);
			
			TabItem item = (TabItem) s.get(s.size() - 1);
			if (item instanceof TweetTimeline) {
				final TweetTimeline timeline = (TweetTimeline) item;
				final TweetAdapter oldAdapter = timeline.getAdapter();
				if (item != null && oldAdapter != null) {
					timeline.setAdapter(oldAdapter.copy());
				}
			}

			pagerAdapter.instantiateItem(findViewById(R.id.pager), i);
			pagerAdapter.finishUpdate(null);
		}
	}


    
	private void showToast(final View layout) {
		Toast toast = new Toast(getApplicationContext());
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	final void logPaymentError(String message) {
        DebugLog.verbose("BillingAPI_v3", "**** Payment Error: " + message);
        
        AppInfo.isDebugEnabled(getApplicationContext());
	}

	/**
	 * Ads show only for unpaid users in portrait. The ad view is fetched and loaded the first time
	 * the area is visible, and never reloaded afterwards.
	 */
	final void updateAds() {
		setCurrentTab(PaymentManager.getState(getApplicationContext()) != PaymentState.PAYED
				&& getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);


		if (isAdVisible()) {
			if (adView == null) {
				adView = (PublisherAdView) findViewById(R.id.publisherAdView);
				
				PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
		        .addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR)
		        .build();
		        adView.loadAd(adRequest);
			}
		}
	}

	final static boolean isBillingAvailable() {
		return true;
	}

    /**
     * Sets the ad area's visibility, always hiding it once paid. A resize is posted 30 ms later so
     * it runs after the visibility change has been applied.
     */
    @Override
    public final void setCurrentTab(int visibility) {
    	DebugLog.verbose("visibility = " + visibility);

    	if (PaymentManager.getState(this) == PaymentState.PAYED) {
    		visibility = View.GONE;
    	}
    	
    	try {
			final LinearLayout adView = (LinearLayout) findViewById(R.id.tabview_ad_layout);
			adView.setVisibility(visibility);
			// The layout size is reset a short time later, after the visibility change has been
			// applied.
			new Handler().postDelayed(new AdLayoutResizer(this, adView), 30L);
		}
		catch (Exception e) {
			DebugLog.logException(e);
		}
    }


	/**
	 * Sets a flag so that updateLayoutForOrientation does not bring ads and footer back until
	 * scrollToBottom clears it.
	 */
	@Override
	public final void scrollToTop() {
		bottomBarHidden = true;
		
		setCurrentTab(View.GONE);
		setFooterVisibility(View.GONE);
	}


	/**
	 * Clears the hide flag and lets updateLayoutForOrientation decide again whether ads and footer
	 * show.
	 */
	@Override
	public final void scrollToBottom() {
		bottomBarHidden = false;
		
		updateLayoutForOrientation();
	}


    public static TabViewHost getInstance() {
    	return instance;
    }


	@Override
	public final Map getSettings() {
		// Returns the live timelines map itself; callers see and change this activity's stacks.
		return timelines;
	}

    /**
     * The profile page's view when it exists and is a TabProfile; otherwise null, with any
     * exception logged.
     */
    @Override
    public final TabProfile getProfileTab() {
    	try {
	    	Fragment fragment = pagerAdapter.getFragment(TabType.PROFILE.ordinal());
			if (fragment != null) {
				View view = fragment.getView();
				if (view != null) {
					View child = ((FrameLayout) view).getChildAt(0);
					if (child instanceof TabProfile) {
						return (TabProfile) child;
					}
				}
			}
    	}
    	catch (Exception e) {
			DebugLog.logException(e);
		}

		return null;
    }
    
	/**
	 * Returns the root item of the tab's stack, unlike getTab(int), which returns the top; null
	 * when anything along the way is missing.
	 */
	@Override
	public final TabItem getTab(long userId, TabType tabType) {
		if (timelines == null) return null;

		List accountStacks = (List) timelines.get(userId);
		if (accountStacks == null || accountStacks.size() <= tabType.ordinal()) return null;
		
		Stack stack = (Stack) accountStacks.get(tabType.ordinal());
		if (stack == null || stack.size() <= 0) return null;
		
		return (TabItem) stack.get(0);
	}

    /**
     * Shows the connection state's image in the streaming indicator; null clears it.
     */
    @Override
    public final void setTimelineAdapter(ConnectionState state) {
    	DebugLog.verbose(state);

		ImageView streamingView = (ImageView) findViewById(R.id.tabview_user_stream);

	    if (state != null) {
	    	streamingView.setImageResource(state.getColor());
	    }
	    else {
	    	streamingView.setImageDrawable(null);
	    }
	}

	/**
	 * Shown only while guideDialog is unset. The new-tweet button is highlighted until the guide
	 * is clicked, cancelled or dismissed, which also clears guideDialog.
	 */
	final void showNewTweetGuide() {
		if (guideDialog == null) {
			newTweetButtonView = findViewById(BottomButton.values()[BottomButton.NEW_TWEET.ordinal()].getButtonId())
					.findViewById(R.id.tabview_bottom_button_base);
			int resId = ColoringCache.getAttrResourceId(this, 34);
			newTweetButtonView.setBackgroundResource(resId);
			newTweetButtonView.setPadding(0, 0, 0, 0);

			guideDialog = DialogFactory.newGuideDialog(this,
					getString(R.string.dialog_title_new_tweet_guide),
					getString(R.string.dialog_message_new_tweet_guide), new GuideClickListener(this));
			adjustFooterWindow();
			guideDialog.setOnCancelListener(new GuideCancelListener(this));
			guideDialog.setOnDismissListener(new GuideDismissListener(this));
			guideDialog.show();
		}
	}

	/**
	 * Toast with a header and text only; the user icon is hidden.
	 */
	final void showAddAccountToast() {
		View view = getLayoutInflater().inflate(R.layout.toast_row, null);
		view.findViewById(R.id.user_icon).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.toast_row_header)).setText(R.string.please_add_account_title);
		((TextView) view.findViewById(R.id.toast_row_text)).setText(R.string.please_add_account);
		showToast(view);
	}

	/**
	 * Toast with the new current account's icon, or a placeholder when it is not cached, and its
	 * screen name. The lock icon shows only for protected accounts.
	 */
	final void showAccountChangedToast() {
		View view = getLayoutInflater().inflate(R.layout.toast_row, null);
		Bitmap bitmap = ImageCache.getImageCache(getApplicationContext(), currentAccount.getProfileImageUrl());
		if (bitmap == null) {
			((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.noimage);
		}
		else {
			((ImageView) view.findViewById(R.id.icon)).setImageBitmap(bitmap);
		}
		if (!currentAccount.isProtected()) {
			((ImageView) view.findViewById(R.id.tweet_locked_icon)).setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.toast_row_header)).setText(R.string.change_account);
		String screenName = currentAccount.getScreenName();
		((TextView) view.findViewById(R.id.toast_row_text)).setText("@" + screenName);
		showToast(view);
	}
}
