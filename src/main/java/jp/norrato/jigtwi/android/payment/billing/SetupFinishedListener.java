package jp.norrato.jigtwi.android.payment.billing;

/**
 * Receives the end of BillingHelper.startSetup; a success means subscriptions can be sold.
 */
public interface SetupFinishedListener {
    void onSetupFinished(BillingResult result);
}
