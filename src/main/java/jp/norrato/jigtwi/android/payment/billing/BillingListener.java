package jp.norrato.jigtwi.android.payment.billing;

/**
 * Receives the end of a purchase flow; purchase is null unless the result is a success.
 */
public interface BillingListener {
    void onPurchaseFinished(BillingResult result, Purchase purchase);
}
