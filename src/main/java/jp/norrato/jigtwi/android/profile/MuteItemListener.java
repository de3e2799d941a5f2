/*
 * Handles a pick in the mute duration submenu. The clicked item's payload is the chosen
 * MuteOption. The listener first opens the confirm dialog for that option and then closes the
 * submenu when one is stored.
 */
package jp.norrato.jigtwi.android.profile;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import jp.norrato.jigtwi.android.menu.SubMenuItem;
import jp.norrato.jigtwi.android.mute.MuteOption;

/**
 * ミュートメニューのクリック。
 */
final class MuteItemListener implements AdapterView.OnItemClickListener {

    /** ダイアログ。 */
    final ProfileDialog owner;

    /** リスト。 */
    final List listItems;

    /**
     * コンストラクタ。
     * @param owner 所有者
     * @param listItems リスト
     */
    MuteItemListener(final ProfileDialog owner, final List listItems) {
        this.owner = owner;
        this.listItems = listItems;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index the duration list built by TabMute.buildDurationOptions, the same
        // instance showMuteMenu passed to the menu.
        MuteOption mute = (MuteOption) ((SubMenuItem) this.listItems.get(position)).getPayload();
        this.owner.showMuteDurationConfirm(mute);
        if (this.owner.muteMenu != null) {
            this.owner.muteMenu.dismiss();
        }
    }
}
