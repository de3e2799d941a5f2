/*
 * Receives inventory query results for TabViewActivity and records the purchase state for the
 * configured product. A null inventory is forwarded to PaymentManager as a bare result. Any
 * inventory that is returned is recorded even when the result reports failure, which is only
 * logged.
 */
package jp.norrato.jigtwi.android;

import jp.norrato.jigtwi.android.payment.PaymentConfig;
import jp.norrato.jigtwi.android.payment.PaymentManager;
import jp.norrato.jigtwi.android.payment.billing.BillingObserver;
import jp.norrato.jigtwi.android.payment.billing.BillingResult;
import jp.norrato.jigtwi.android.payment.billing.Inventory;
import jp.norrato.jigtwi.android.util.DebugLog;

final class TabViewActivity$16 implements BillingObserver {
    final TabViewActivity activity;

    TabViewActivity$16(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void onQueryInventoryFinished(BillingResult billingResult, Inventory inventory) {
        DebugLog.verbose("BillingAPI_v3", "Query inventory finished.");
        // Results arriving after the helper has been cleared are ignored.
        if (this.activity.billingHelper == null) {
            return;
        }
        if (inventory == null) {
            PaymentManager.forwardResult(billingResult);
            return;
        }
        if (billingResult.isFailure()) {
            this.activity.logPaymentError("Failed to query inventory: ".concat(String.valueOf(billingResult)));
        }
        DebugLog.verbose("BillingAPI_v3", "Query inventory was successful.");
        // Only the purchase for PaymentConfig.productId is looked up, and any other items in the
        // inventory are ignored here.
        PaymentManager.recordPurchase(this.activity.getApplicationContext(), inventory.getPurchase(PaymentConfig.productId), billingResult);
        DebugLog.verbose("BillingAPI_v3", "Initial inventory query finished; enabling main UI.");
    }
}
