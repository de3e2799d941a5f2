package jp.norrato.jigtwi.android.payment.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service describes it in JSON (productId, purchaseState, ...).
 */
public final class Purchase {
    /** purchaseState of a bought item; 1 is cancelled and 2 refunded. */
    static final int STATE_PURCHASED = 0;

    private final String itemType;
    private final String originalJson;
    private final String productId;
    private final int purchaseState;

    Purchase(final String itemType, final String json) throws JSONException {
        this.itemType = itemType;
        this.originalJson = json;
        final JSONObject o = new JSONObject(json);
        this.productId = o.optString("productId");
        this.purchaseState = o.optInt("purchaseState");
    }

    public String getProductId() {
        return productId;
    }

    /** True unless the purchase was cancelled or refunded. */
    public boolean isPurchased() {
        return purchaseState == STATE_PURCHASED;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
