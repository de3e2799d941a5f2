package jp.norrato.jigtwi.android.payment;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.payment.billing.BillingService;

/**
 * Premium bought or restored from the footer menu. The billing stand-in answers unpaid;
 * the one paid account is this test's own billing service, bound in place of the stand-in.
 */
public class PremiumJobsTest extends AppTest {

    /** Play's billing for an account that owns premium (a subscription bought and not cancelled). */
    @Implements(InAppBillingService.class)
    public static class OwnedPremium {
        @Implementation
        public static BillingService bind(Context context) {
            return new BillingService() {
                public int isBillingSupported(String packageName, String type) {
                    return RESULT_OK;
                }

                public Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) {
                    Bundle answer = new Bundle();
                    answer.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
                    return answer;
                }

                public Bundle getPurchases(String packageName, String type) {
                    ArrayList<String> purchases = new ArrayList<>();
                    purchases.add("{\"productId\":\"" + PaymentConfig.productId + "\",\"purchaseState\":0}");
                    Bundle answer = new Bundle();
                    answer.putInt(RESPONSE_CODE, RESULT_OK);
                    answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, purchases);
                    return answer;
                }
            };
        }
    }

    private static AlertDialog premium(TabViewActivity a) {
        footer(a, R.id.tabview_bottom_menu_button_layout);
        latestDialog().findViewById(R.id.menu_payment_button).performClick();
        return (AlertDialog) latestDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buy is refused and restore finds nothing, so the user stays unpaid and the ad stays. */
    @Test
    public void k5BuyAndRestoreStayUnpaid() throws Exception {
        TabViewActivity a = openMain().get();
        AlertDialog d = premium(a);
        assertEquals(a.getString(R.string.payment_buy), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(d, AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(PaymentState.NOT_PAYED, PaymentManager.getState(a));
        press(premium(a), AlertDialog.BUTTON_NEUTRAL);
        settle();
        assertEquals(a.getString(R.string.payment_restore_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(PaymentState.NOT_PAYED, PaymentManager.getState(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabview_ad_layout).getVisibility());
    }

    /** For an account that owns premium the ads go at start, and the premium dialog says it is bought. */
    @Test
    @Config(shadows = OwnedPremium.class, instrumentedPackages = "com.android.vending.billing")
    public void paidAccountHasNoAds() throws Exception {
        TabViewActivity a = openMain().get();
        assertEquals(PaymentState.PAYED, PaymentManager.getState(a));
        assertEquals(View.GONE, a.findViewById(R.id.tabview_ad_layout).getVisibility());
        assertEquals(a.getString(R.string.payment_message_payed),
                Shadows.shadowOf(premium(a)).getMessage().toString());
    }
}
