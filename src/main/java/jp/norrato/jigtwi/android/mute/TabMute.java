/*
 * Tab page that lists the current account's mutes. From it the user can add keyword mutes, change
 * a mute's duration, disable a mute or delete it. setupContent fills a MuteAdapter from
 * MuteEntry.getMutes and wires the handlers, so it must run before any of them. Most changes write
 * through MuteEntry.saveMute or deleteMute, which clear the account's cache, and refreshList then
 * reloads the list. Each change is followed by tabHost.removeAccount(tabInfo.getId2()). A
 * description view is visible only while the list is empty.
 */
package jp.norrato.jigtwi.android.mute;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabPage;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.menu.SubMenuDialog;
import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogButton;
import jp.norrato.jigtwi.android.view.DialogFactory;
import jp.norrato.jigtwi.android.view.ListScrollController;
import jp.norrato.jigtwi.android.view.ScrollPositionHandler;

public class TabMute extends TabPage implements ScrollPositionHandler {

    /**
     * Created in setupContent; the handlers and refreshList rely on it being set.
     */
    MuteAdapter adapter;
    SubMenuDialog optionsPopup;

    protected KeywordMuteDialog keywordDialog;
    protected AppDialog limitDialog;
    protected AppDialog deleteDialog;
	private View descriptionView;

	ListView listView;
    
    
	public TabMute(Context context) {
		super(context);
	}
	public TabMute(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public TabMute(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	

    @Override
    public final void setupContent() {
    	
		loadImage();
		
		findViewById(R.id.tab_mute_create_button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(View view) {
            	// The limit check counts only active mutes, so disabled or expired ones do not
            	// block creating a new one.
            	if (!MuteEntry.isUnderLimit(context, getAccount().getId())) {
                    String message = context.getString(R.string.mute_count_over);
                    limitDialog = DialogFactory.newErrorDialog(context, message, null);
                    limitDialog.show();
                } else {
                    keywordDialog = new KeywordMuteDialog(context, tabHost, getAccount().getId(),
                            new MuteCreatedListener() {
                                @Override
                                public final void onMuteCreated(MuteEntry entry) {
                                    // Goes through replaceMute so that existing keyword rows equal
                                    // to the new keyword are removed first.
                                    replaceMute(entry);
                                }
                            });
                    keywordDialog.show();
                }
            }
        });

        listView = (ListView) findViewById(R.id.tab_mute_list);
        listView.setScrollingCacheEnabled(false);

        // The guard keeps repeated setupContent calls from stacking footers; the footer is added
        // as not selectable.
        if (listView.getFooterViewsCount() == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_transparent_footer, null);
            listView.addFooterView(view, null, false);
        }

        adapter = new MuteAdapter(context);
        MuteEntry[] items = MuteEntry.getMutes(context, this.getAccount().getId());
        adapter.addItems(items);
        listView.setAdapter(adapter);

        adapter.setListener(new MuteItemListener() {
            @Override
            public final void onItemClick(int position, View baseView) {
                // No header views are added, so the position passed here indexes the mute items
                // directly even though the list also has a footer.
                MuteEntry entry = (MuteEntry) listView.getAdapter().getItem(position);
                List options = buildOptionsFor(context, entry);
                AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                        SubMenuPayload item = ((SubMenuItem) options.get(position)).getPayload();
                        onOptionSelected(item, entry);
                    }
                };
                // Only one SubMenuDialog is opened at a time; a tap while one is showing is
                // ignored.
                if (!SubMenuDialog.isShown()) {
                    optionsPopup = new SubMenuDialog(context, getString(R.string.mute_submenu_title_with_disable), options, listener,
                            baseView);
                    optionsPopup.show();
                }
            }

            @Override
            public final void onDelete(int position) {
            	MuteEntry entry = (MuteEntry) listView.getAdapter().getItem(position);
                onUnmuteRequested(entry);
            }
        });

        Button backButton = (Button) findViewById(R.id.tab_mute_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(View view) {
                if (context instanceof TabViewActivity) {
                    ((TabViewActivity) context).closeTabPage(view);
                }
            }
        });
        
        descriptionView = findViewById(R.id.tab_mute_description);
        // Uses the freshly loaded items, so the description appears only when the account has no
        // mutes.
        descriptionView.setVisibility((items.length != 0) ? View.GONE : View.VISIBLE);

        // Paired with tabInfo.stop() in recycle.
        this.tabInfo.start2();
	}
    
    
    @Override
    public final void recycle() {
    	this.tabInfo.stop();
    }
    
    
    /**
     * The first option depends on state: CANCEL (disable) for an active entry, DELETE for an
     * inactive one. Every MuteOption from SET_TIME_15M through SET_TIME_ENDLESS by ordinal
     * follows, so the duration options must stay declared together between those two.
     */
    protected static List buildOptionsFor(Context context, MuteEntry action) {
        List options = new ArrayList();
        options.add(createOption(context, action.isActive() ? MuteOption.CANCEL : MuteOption.DELETE));
        for (int i = MuteOption.SET_TIME_15M.ordinal(); i <= MuteOption.SET_TIME_ENDLESS.ordinal(); i++) {
            options.add(createOption(context, MuteOption.values()[i]));
        }
        return options;
    }
    
    /**
     * Same duration range as buildOptionsFor without the leading CANCEL or DELETE item;
     * KeywordMuteDialog uses it.
     */
    public static List buildDurationOptions(Context context) {
        List options = new ArrayList();
        for (int i = MuteOption.SET_TIME_15M.ordinal(); i <= MuteOption.SET_TIME_ENDLESS.ordinal(); i++) {
            options.add(createOption(context, MuteOption.values()[i]));
        }
        return options;
    }

    /**
     * The MuteOption itself is the payload, which lets the selection handlers cast it back.
     */
    private static SubMenuItem createOption(Context context, MuteOption option) {
        SubMenuItem item = new SubMenuItem(option, context.getString(option.titleResId), option.iconResId);
        return item;
    }

    /**
     * Ordinals from SET_TIME_15M to SET_TIME_2H are timed, giving expiresAt of now plus
     * durationMillis. ENDLESS sets -1, and CANCEL sets 0, keeping the row but disabling it. DELETE
     * removes the entry from the adapter and the database and is the only choice that skips the
     * save below.
     */
    protected final void onOptionSelected(SubMenuPayload payload, MuteEntry entry) {
        DebugLog.verbose(payload, entry);

        MuteOption option = (MuteOption) payload;
        if (option.ordinal() >= MuteOption.SET_TIME_15M.ordinal() && option.ordinal() <= MuteOption.SET_TIME_2H.ordinal()) {
            long expiresAt = System.currentTimeMillis() + option.durationMillis;
            entry.setExpiresAt(expiresAt);
        } else if (option == MuteOption.SET_TIME_ENDLESS) {
            entry.setExpiresAt(-1);
        } else if (option == MuteOption.CANCEL) {
            entry.setExpiresAt(0);
        } else if (option == MuteOption.DELETE) {
            adapter.remove(entry);
            MuteEntry.deleteMute(context, entry);
        }

        if (option != MuteOption.DELETE) {
            MuteEntry.saveMute(context, entry);
        }

        // Reloads from MuteEntry, whose cache saveMute and deleteMute have cleared, so the list
        // shows the stored state.
        refreshList();

        if (tabHost != null) {
            tabHost.removeAccount(tabInfo.getId2());
        }

        // The popup closes after any choice.
        if (optionsPopup != null) {
            optionsPopup.dismiss();
        }
    }

    /**
     * Active mutes ask for confirmation first; inactive ones are removed at once, without the
     * removeAccount step.
     */
    protected final void onUnmuteRequested(MuteEntry action) {
        if (action.isActive()) {
            String text = context.getString(R.string.tab_mute_delete_confirm, action.getDisplayText());
            deleteDialog = DialogFactory.newConfirmDialog(context, text, new View.OnClickListener() {
                
                @Override
                public final void onClick(View view) {
                    // The confirm button is recognised here by its view id equal to
                    // DialogButton.YES's ordinal.
                    if ((view.getId() == DialogButton.YES.ordinal())) {
                        removeMute(action);
                        if (tabHost != null) {
                            tabHost.removeAccount(tabInfo.getId2());
                        }
                    }
                }
            });
            deleteDialog.show();
        } else {
            removeMute(action);
        }
    }

    /**
     * Updates the adapter in place rather than reloading, then shows the description if no items
     * remain.
     */
    protected final void removeMute(MuteEntry action) {
        adapter.remove(action);
        MuteEntry.deleteMute(context, action);
        adapter.notifyDataSetChanged();
        descriptionView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Before saving the new keyword, removes every listed keyword entry that equals it ignoring
     * case: a new "Cat" replaces a stored "cat", which saveMute's case-sensitive match alone would
     * keep. Then it saves, reloads the list and calls removeAccount on the host.
     */
    protected final void replaceMute(MuteEntry action) {
    	int itemCount = adapter.getCount();

		List removeList = new ArrayList();
		for (int i = 0; i < itemCount; i++) {
			MuteEntry item = (MuteEntry) adapter.getItem(i);
			if (item.getType() == 0 && item.getKeyword().equalsIgnoreCase(action.getKeyword())) {
				removeList.add(item);
			}
		}

		Iterator iterator = removeList.iterator();
		while (iterator.hasNext()) {
			MuteEntry removeItem = (MuteEntry) iterator.next();
			adapter.remove(removeItem);
			MuteEntry.deleteMute(context, removeItem);
		}

		MuteEntry.saveMute(context, action);

		refreshList();

		if (tabHost != null) {
			tabHost.removeAccount(tabInfo.getId2());
		}
	}

    /**
     * Clears before adding so the list holds exactly the account's current rules, newest first as
     * getMutes returns them.
     */
    public final void refreshList() {
        adapter.clear();
        MuteEntry[] items = MuteEntry.getMutes(context, getAccount().getId());
        adapter.addItems(items);
        adapter.notifyDataSetChanged();

        descriptionView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
    }

	@Override
	public final void onCreatePage() {
	}

	@Override
	public final void onStartPage() {
		// Each start and stop builds a new ListScrollController over the shared tabInfo and
		// listView.
		new ListScrollController(tabInfo, listView).onStartPage();

	}

	@Override
	public void onFinishInflate() {
	}


	@Override
	public final void onStopPage() {
		new ListScrollController(tabInfo, listView).onStopPage();

	}

}
