package com.android.vending.billing;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import jp.norrato.jigtwi.android.AppTest;
import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.TabViewActivity;
import jp.norrato.jigtwi.android.payment.PaymentConfig;
import jp.norrato.jigtwi.android.payment.PaymentManager;
import jp.norrato.jigtwi.android.payment.PaymentState;

/**
 * K5 and K6: premium bought or restored from the footer menu against the billing stand-in. This
 * test lives in the stand-in's package because only it may make the account own the product.
 */
public class PremiumJobsTest extends AppTest {

    @After
    public void unpaid() {
        InAppBillingService.setPaid(null);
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

    /** K5: buy is refused and restore finds nothing, so the user stays unpaid and the ad stays. */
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

    /** K6: for an account that owns premium the ads go at start, and the premium dialog says it is bought. */
    @Test
    public void paidAccountHasNoAds() throws Exception {
        InAppBillingService.setPaid(PaymentConfig.productId);
        TabViewActivity a = openMain().get();
        assertEquals(PaymentState.PAYED, PaymentManager.getState(a));
        assertEquals(View.GONE, a.findViewById(R.id.tabview_ad_layout).getVisibility());
        assertEquals(a.getString(R.string.payment_message_payed),
                Shadows.shadowOf(premium(a)).getMessage().toString());
    }
}
