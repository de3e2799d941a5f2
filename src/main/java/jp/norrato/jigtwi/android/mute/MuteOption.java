/*
 * Menu choices for a mute entry. Each pairs a title string and an icon drawable with a duration in
 * milliseconds.
 */
package jp.norrato.jigtwi.android.mute;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.menu.SubMenuPayload;

public enum MuteOption implements SubMenuPayload {
   /**
    * The timed options are minutes times 60000: 15m = 900000, 30m = 1800000, 1h = 3600000, 2h =
    * 7200000. Delete, cancel and endless carry 0.
    */
   DELETE(R.string.mute_delete, R.drawable.sub_mute_delete_ic,
         0L), CANCEL(R.string.mute_cancel, R.drawable.sub_mute_off_ic, 0L), SET_TIME_15M(
         R.string.mute_time_15m, R.drawable.sub_mute_15m_ic, 900000L), SET_TIME_30M(
         R.string.mute_time_30m, R.drawable.sub_mute_30m_ic, 1800000L), SET_TIME_1H(
         R.string.mute_time_1h, R.drawable.sub_mute_1h_ic, 3600000L), SET_TIME_2H(
         R.string.mute_time_2h, R.drawable.sub_mute_2h_ic, 7200000L), SET_TIME_ENDLESS(
         R.string.mute_time_endless, R.drawable.sub_mute_endless_ic, 0L);

   public int titleResId;
   protected int iconResId;
   public long durationMillis;

   private MuteOption(int titleResId, int iconResId, long duration) {
      this.titleResId = titleResId;
      this.iconResId = iconResId;
      this.durationMillis = duration;
   }

}
