/*
 * Maps each bottom toolbar button to the layout resource id of its container, which getButtonId
 * returns.
 */
package jp.norrato.jigtwi.android;

enum BottomButton {
    UP(R.id.tabview_bottom_up_button_layout),
    DOWN(R.id.tabview_bottom_down_button_layout),
    NEW_TWEET(R.id.tabview_bottom_new_button_layout),
    RELOAD(R.id.tabview_bottom_reload_button_layout),
    MENU(R.id.tabview_bottom_menu_button_layout);
    
    private int buttonId;

    BottomButton(int buttonId2) {
        this.buttonId = buttonId2;
    }

    public final int getButtonId() {
        return this.buttonId;
    }
}
