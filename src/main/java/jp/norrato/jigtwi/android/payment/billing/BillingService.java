package jp.norrato.jigtwi.android.payment.billing;

import android.os.Bundle;

/**
 * The calls BillingHelper makes on Google Play's billing service (in-app billing version 3).
 * Answers carry RESPONSE_CODE; a purchase is a JSON string.
 */
public interface BillingService {
    int RESULT_OK = 0;
    int RESULT_USER_CANCELED = 1;
    int RESULT_BILLING_UNAVAILABLE = 3;
    int RESULT_ITEM_UNAVAILABLE = 4;
    int RESULT_ERROR = 6;
    int RESULT_ITEM_ALREADY_OWNED = 7;

    String RESPONSE_CODE = "RESPONSE_CODE";
    /** A PendingIntent of the service's purchase screen. */
    String BUY_INTENT = "BUY_INTENT";
    /** The purchase JSON in the purchase screen's result. */
    String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    /** RESULT_OK when items of type ("inapp" or "subs") can be sold to this app. */
    int isBillingSupported(String packageName, String type);

    /** RESPONSE_CODE and, with RESULT_OK, the BUY_INTENT that asks the user to buy sku. */
    Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload);

    /** RESPONSE_CODE and, with RESULT_OK, INAPP_PURCHASE_DATA_LIST: the items of type owned. */
    Bundle getPurchases(String packageName, String type);
}
