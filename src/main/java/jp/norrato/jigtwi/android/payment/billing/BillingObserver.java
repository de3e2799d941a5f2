package jp.norrato.jigtwi.android.payment.billing;

/**
 * Receives the purchases the billing service holds; inventory is null when the query failed.
 */
public interface BillingObserver {
    void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
