package jp.norrato.jigtwi.android.payment.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the billing service reported, by product id.
 */
public final class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** The purchase of productId, or null when it was not bought. */
    public Purchase getPurchase(final String productId) {
        return purchases.get(productId);
    }

    void addPurchase(final Purchase purchase) {
        purchases.put(purchase.getProductId(), purchase);
    }
}
