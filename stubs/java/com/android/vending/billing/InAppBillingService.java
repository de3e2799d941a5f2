/*
 * Stand-in for Google Play's in-app billing service (the Play Store app's billing service), which
 * this machine can't reach. It answers as Play does for an account that has bought nothing:
 * billing supported, no purchases, and every purchase refused (ITEM_UNAVAILABLE). It keeps no
 * state, and no key, setting, date or call makes the account own a product.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import jp.norrato.jigtwi.android.payment.billing.BillingService;

public final class InAppBillingService implements BillingService {

    /** Connects to the service, as binding to Play's would. */
    public static BillingService bind(final Context context) {
        return new InAppBillingService();
    }

    public int isBillingSupported(final String packageName, final String type) {
        return RESULT_OK;
    }

    /** Refused: ITEM_UNAVAILABLE. */
    public Bundle getBuyIntent(final String packageName, final String sku, final String type,
                               final String developerPayload) {
        final Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
        return answer;
    }

    /** No purchases. */
    public Bundle getPurchases(final String packageName, final String type) {
        final Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        return answer;
    }
}
