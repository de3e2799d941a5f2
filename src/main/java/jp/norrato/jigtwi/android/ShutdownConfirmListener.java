/*
 * Click handler for the exit confirmation: YES finishes the activity, and any button dismisses the
 * dialog. When YES is pressed with the hide checkbox ticked, it first writes false to
 * preference_hide_shutdown_dialog_key in the current account's preferences file.
 */
package jp.norrato.jigtwi.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import jp.norrato.jigtwi.android.twitter.Account;
import jp.norrato.jigtwi.android.view.DialogButton;

final class ShutdownConfirmListener implements View.OnClickListener {
    final TabViewActivity activity;

    ShutdownConfirmListener(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void onClick(View view) {
        CheckBox checkBox = (CheckBox) this.activity.confirmDialog.findViewById(R.id.hide_dialog_checkbox);
        if (view.getTag().equals(DialogButton.YES.toString())) {
            if (checkBox.isChecked()) {
                String l = Long.toString(Account.getCurrentAccountId(this.activity));
                // The preferences file is named by the current account id written in decimal.
                SharedPreferences.Editor edit = this.activity.getSharedPreferences(l, Context.MODE_PRIVATE).edit();
                edit.putBoolean("preference_hide_shutdown_dialog_key", false);
                // commit() writes synchronously, before finish() is called.
                edit.commit();
            }
            this.activity.finish();
        }
        this.activity.confirmDialog.dismiss();
    }
}
