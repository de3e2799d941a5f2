/*
 * Continues TabViewActivity's billing startup once setup completes. A failed setup is logged and
 * goes no further. A successful setup immediately queries inventory, and the answer goes to the
 * activity's billing observer.
 */
package jp.norrato.jigtwi.android;

import jp.norrato.jigtwi.android.payment.billing.BillingResult;
import jp.norrato.jigtwi.android.payment.billing.SetupFinishedListener;
import jp.norrato.jigtwi.android.util.DebugLog;

final class TabViewActivity$12 implements SetupFinishedListener {
    final TabViewActivity activity;

    TabViewActivity$12(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void onSetupFinished(BillingResult billingResult) {
        DebugLog.verbose("BillingAPI_v3", "Setup finished.");
        if (!billingResult.isSuccess()) {
            this.activity.logPaymentError("Problem setting up in-app billing: ".concat(String.valueOf(billingResult)));
            return;
        }
        // The helper can be cleared while setup is running, and querying through it would then
        // dereference null.
        if (this.activity.billingHelper == null) {
            return;
        }
        DebugLog.verbose("BillingAPI_v3", "Setup successful. Querying inventory.");
        this.activity.billingHelper.queryInventory(this.activity.billingObserver);
    }
}
