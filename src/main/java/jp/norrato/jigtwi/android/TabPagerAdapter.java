/*
 * Supplies one TabFragment per TabType value to the pager and remembers the last fragment made for
 * each position, so views can be looked up later. getFragment returns the remembered fragment or
 * creates one through getItem. The home, search and profile getters wrap getFragment and return
 * null on any exception. The two dummy getters only read fragments already made and never create
 * one.
 */
package jp.norrato.jigtwi.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

public final class TabPagerAdapter extends FragmentPagerAdapter {
    private TabViewHost host;
    /**
     * Indexed by TabType ordinal, e.g. HOME is ordinal 1 and HOME_DUMMY ordinal 7 in an array of
     * 8.
     */
    private Fragment[] fragments = new TabFragment[TabType.values().length];

    public TabPagerAdapter(FragmentManager fm, TabViewHost host) {
        super(fm);
        this.host = host;
    }

    @Override // android.support.v4.app.FragmentPagerAdapter, android.support.v4.view.PagerAdapter
    public final int getCount() {
        return TabType.values().length;
    }

    @Override // android.support.v4.app.FragmentPagerAdapter
    public final Fragment getItem(int position) {
        // Each call builds a new fragment and overwrites the slot, so the slot holds whatever
        // getItem created last.
        TabFragment page = new TabFragment(this.host, position);
        this.fragments[position] = page;
        return page;
    }

    public final Fragment getFragment(int position) {
        if (this.fragments[position] != null) {
            return this.fragments[position];
        }
        return getItem(position);
    }

    public final View getHomeView() {
        try {
            // A fragment whose view has not been created yet gives null here; any exception on the
            // way also gives null.
            return getFragment(TabType.HOME.ordinal()).getView();
        } catch (Exception e) {
            return null;
        }
    }

    public final View getSearchView() {
        try {
            return getFragment(TabType.SEARCH.ordinal()).getView();
        } catch (Exception e) {
            return null;
        }
    }

    public final View getProfileView() {
        try {
            return getFragment(TabType.PROFILE.ordinal()).getView();
        } catch (Exception e) {
            return null;
        }
    }

    public final View getHomeDummyView() {
        if (this.fragments[TabType.HOME_DUMMY.ordinal()] != null) {
            return this.fragments[TabType.HOME_DUMMY.ordinal()].getView();
        }
        return null;
    }

    public final View getProfileDummyView() {
        if (this.fragments[TabType.PROFILE_DUMMY.ordinal()] != null) {
            return this.fragments[TabType.PROFILE_DUMMY.ordinal()].getView();
        }
        return null;
    }
}
