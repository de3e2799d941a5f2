package jp.norrato.jigtwi.android.payment;

/**
 * What the premium screen asks of the activity that holds the billing helper.
 */
public interface PaymentListener {
    /** The payment state changed; ads and footer follow it. */
    void onPaymentChanged();

    /** The buy button was pressed: start the purchase flow. */
    void onPurchaseRequested();

    /** The restore button was pressed: query the purchases again. */
    void onRestoreRequested();
}
