/*
 * Reacts to payment events by calling into TabViewActivity's billing helper, listeners and UI
 * methods. A payment change refreshes ads and then the footer. A purchase request starts the
 * subscription flow for the configured product. A restore request re-queries inventory, and the
 * answer goes to the activity's billing observer.
 */
package jp.norrato.jigtwi.android;

import jp.norrato.jigtwi.android.payment.PaymentConfig;
import jp.norrato.jigtwi.android.payment.PaymentListener;
import jp.norrato.jigtwi.android.payment.PaymentManager;
import jp.norrato.jigtwi.android.util.DebugLog;
import jp.norrato.jigtwi.android.view.DialogFactory;

final class TabViewActivity$1 implements PaymentListener {
    final TabViewActivity activity;

    TabViewActivity$1(TabViewActivity tabViewActivity) {
        this.activity = tabViewActivity;
    }

    @Override
    public final void onPaymentChanged() {
        DebugLog.verbose("onPaymentChanged");
        this.activity.updateAds();
        this.activity.adjustFooterWindow();
    }

    @Override
    public final void onPurchaseRequested() {
        TabViewActivity tabViewActivity = this.activity;
        DebugLog.verbose("BillingAPI_v3", "Launching purchase flow for infinite gas subscription.");
        // The "subs" type requests a subscription, and the outcome is delivered to the activity's
        // billingListener rather than returned here.
        tabViewActivity.billingHelper.launchPurchaseFlow(tabViewActivity, PaymentConfig.productId, "subs", PaymentConfig.requestCode, tabViewActivity.billingListener, "");
    }

    @Override
    public final void onRestoreRequested() {
        try {
            this.activity.billingHelper.queryInventory(this.activity.billingObserver);
        } catch (Exception e) {
            String string = this.activity.getResources().getString(R.string.payment_response_code_billing_unavailable);
            String title = this.activity.getResources().getString(R.string.payment_restore);
            DialogFactory.newOkDialog(this.activity, title, string, null).show();
            PaymentManager.forwardResult(null);
        }
    }
}
