/*
 * Shows one tab's page. It looks up the TabItem for its stored position from the host, inflates
 * that tab's layout, and, when the root view is a TabPage, connects it to the host and tab and
 * tags it "TAB_PAGE". Later lifecycle calls find the page through that tag and forward start, stop
 * and view destruction to it.
 */
package jp.norrato.jigtwi.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.norrato.jigtwi.android.pref.AppPreferences;
import jp.norrato.jigtwi.android.util.DebugLog;

public class TabFragment extends Fragment {

    int position;
    TabViewHost tabHost;

    /**
     * This constructor leaves tabHost null, so a fragment created this way returns no view from
     * onCreateView.
     */
    public TabFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public TabFragment(TabViewHost tabHost, int position) {
        super();
        this.tabHost = tabHost;
        // The position goes into the arguments Bundle, and onCreate reads it back from there.
        Bundle args = new Bundle();
        args.putInt("position", position);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        position = args.getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (tabHost == null) {
            return null;
        }
        TabItem tab = tabHost.getTab(position);
        if (tab == null) {
            return null;
        }
        View view = inflater.inflate(tab.getLayoutId(), container, false);
        AppPreferences.applyTextSize(getActivity(), view);
        tab.setView(view);
        if (view instanceof TabPage) {
            TabPage tabPage = (TabPage) view;
            tabPage.setTabHost(tabHost);
            tabPage.setTabInfo(tab);
            // This tag is how findTabPage finds the page in later lifecycle calls.
            tabPage.setTag("TAB_PAGE");
            tabPage.setupContent();
        }
        return view;
    }

    @Override
    public void onStart() {
        TabPage page = findTabPage();
        if (page != null) {
            page.onStartPage();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        TabPage page = findTabPage();
        if (page != null) {
            page.onStopPage();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        TabPage page = findTabPage();
        if (page != null) {
            page.recycle();
        }
        super.onDestroyView();
    }

    private TabPage findTabPage() {
        if (getView() == null) {
            return null;
        } else {
            View viewWithTag = getView().findViewWithTag("TAB_PAGE");
            DebugLog.verbose(viewWithTag);
            if (viewWithTag == null) {
                return null;
            } else if (viewWithTag instanceof TabPage) {
                return (TabPage) viewWithTag;
            } else {
                return null;
            }
        }
    }

}
