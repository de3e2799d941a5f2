/*
 * Lists the pager's pages in order. Each of the six real tabs carries its tab button id, normal
 * and selected icon ids and frame layout id. The two dummy values at the ends use the no-argument
 * constructor, so all four of their ids stay 0.
 */
package jp.norrato.jigtwi.android;

public enum TabType {
    PROFILE_DUMMY,
    HOME(R.id.homeTabButton, R.drawable.hd_home_ic, R.drawable.hd_home_on_ic, R.id.tabview_frame_layout_home),
    MENTIONS(R.id.mentionsTabButton, R.drawable.hd_ment_ic, R.drawable.hd_ment_on_ic, R.id.tabview_frame_layout_mentions),
    DM(R.id.dmTabButton, R.drawable.hd_dm_ic, R.drawable.hd_dm_on_ic, R.id.tabview_frame_layout_dm),
    LISTS(R.id.listsTabButton, R.drawable.hd_list_ic, R.drawable.hd_list_on_ic, R.id.tabview_frame_layout_lists),
    SEARCH(R.id.searchTabButton, R.drawable.hd_sear_ic, R.drawable.hd_sear_on_ic, R.id.tabview_frame_layout_search),
    PROFILE(R.id.profileTabButton, R.drawable.hd_prof_ic, R.drawable.hd_prof_on_ic, R.id.tabview_frame_layout_profile),
    HOME_DUMMY;
    
    private int frameLayoutId;
    private int iconId;
    private int iconOnId;
    private int tabButtonId;

    TabType() {
    }

    TabType(int tabButtonId, int iconId, int iconOnId, int frameLayoutId) {
        this.tabButtonId = tabButtonId;
        this.iconId = iconId;
        this.iconOnId = iconOnId;
        this.frameLayoutId = frameLayoutId;
    }

    public final int getTabButtonId() {
        return this.tabButtonId;
    }

    public final int getIconId() {
        return this.iconId;
    }

    public final int getIconOnId() {
        return this.iconOnId;
    }

    public final int getFrameLayoutId() {
        return this.frameLayoutId;
    }

    /**
     * Searches by button id and returns the first match or null. For example, R.id.dmTabButton
     * gives DM, while 0 matches PROFILE_DUMMY first.
     */
    public static TabType fromTabButtonId(int tabButtonId) {
        TabType[] types = values();
        for (TabType type : types) {
            if (type.tabButtonId == tabButtonId) {
                return type;
            }
        }
        return null;
    }
}
