/*
 * Stand-in for Google Play's in-app billing service (the Play Store app's billing service), which
 * this machine can't reach. It answers as Play does for an account that has bought nothing:
 * billing supported, no purchases, and every purchase refused (ITEM_UNAVAILABLE). Only a test can
 * make the account own a product, through the package-private setPaid; no key, setting or date
 * does, and nothing in the app calls it.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import jp.norrato.jigtwi.android.payment.billing.BillingService;

public final class InAppBillingService implements BillingService {
    private static String paidProductId;

    /**
     * Test-only: the account then owns productId (a subscription bought and not cancelled); null
     * makes it own nothing again. A test calls it from this package.
     */
    static synchronized void setPaid(final String productId) {
        paidProductId = productId;
    }

    private static synchronized String paidProduct() {
        return paidProductId;
    }

    /** Connects to the service, as binding to Play's would. */
    public static BillingService bind(final Context context) {
        return new InAppBillingService();
    }

    public int isBillingSupported(final String packageName, final String type) {
        return RESULT_OK;
    }

    /** Refused: ITEM_UNAVAILABLE, or ITEM_ALREADY_OWNED for the product a test made owned. */
    public Bundle getBuyIntent(final String packageName, final String sku, final String type,
                               final String developerPayload) {
        final Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, sku.equals(paidProduct())
                      ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
        return answer;
    }

    public Bundle getPurchases(final String packageName, final String type) {
        final ArrayList<String> purchases = new ArrayList<String>();
        final String productId = paidProduct();
        if (productId != null) {
            try {
                purchases.add(new JSONObject()
                              .put("orderId", "stand-in-order")
                              .put("packageName", packageName)
                              .put("productId", productId)
                              .put("purchaseTime", 0L)
                              .put("purchaseState", 0)
                              .put("purchaseToken", "stand-in-token")
                              .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, purchases);
        return answer;
    }
}
