/*
 * Handles the end of a purchase flow started from TabViewActivity. After checking that the helper
 * is still set, it records the purchase with PaymentManager only if one is present and its product
 * id matches the configured product. A failure result is logged but does not skip that check.
 */
package jp.norrato.jigtwi.android;

import jp.norrato.jigtwi.android.payment.PaymentConfig;
import jp.norrato.jigtwi.android.payment.PaymentManager;
import jp.norrato.jigtwi.android.payment.billing.BillingListener;
import jp.norrato.jigtwi.android.payment.billing.BillingResult;
import jp.norrato.jigtwi.android.payment.billing.Purchase;
import jp.norrato.jigtwi.android.util.DebugLog;

final class TabViewActivity$17 implements BillingListener {
    final TabViewActivity activity;

    TabViewActivity$17(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void onPurchaseFinished(BillingResult billingResult, Purchase purchase) {
        DebugLog.verbose("BillingAPI_v3", "Purchase finished: " + billingResult + ", purchase: " + purchase);
        if (this.activity.billingHelper == null) {
            return;
        }
        if (billingResult.isFailure()) {
            this.activity.logPaymentError("Error purchasing: ".concat(String.valueOf(billingResult)));
        }
        TabViewActivity.isBillingAvailable();
        DebugLog.verbose("BillingAPI_v3", "Purchase successful.");
        // A null purchase, or one for a different product, returns without recording anything.
        if (purchase == null || !purchase.getProductId().equals(PaymentConfig.productId)) {
            return;
        }
        PaymentManager.recordPurchase(this.activity.getApplicationContext(), purchase, billingResult);
    }
}
