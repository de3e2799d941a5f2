package jp.norrato.jigtwi.android.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.payment.billing.BillingResult;
import jp.norrato.jigtwi.android.payment.billing.Purchase;
import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * The premium state and its dialog. The state is kept only in memory and comes from the billing
 * service's answers each time the main screen starts: nothing stored makes the app paid.
 */
public final class PaymentManager {
    private static Context appContext;
    private static PaymentListener listener;
    private static PaymentState state = PaymentState.NOT_PAYED;
    private static boolean billingSupported;
    /** True while a restore asked from the dialog waits for the service's answer. */
    private static boolean restoring;

    /**
     * Called by the main screen as it starts: the state is unpaid until the service answers.
     */
    public static void initialize(final Context context, final PaymentListener paymentListener) {
        appContext = context.getApplicationContext();
        listener = paymentListener;
        state = PaymentState.NOT_PAYED;
        billingSupported = false;
        restoring = false;
    }

    public static PaymentState getState(final Context context) {
        return state;
    }

    /** The service can sell the subscription, so the dialog offers buy and restore. */
    public static void onBillingSupported(final Context context) {
        billingSupported = true;
    }

    /**
     * The premium dialog: buy and restore go to the listener. Without billing it only says so,
     * and once paid it only says that.
     */
    public static void showDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.payment_title);
        if (state == PaymentState.PAYED) {
            builder.setMessage(R.string.payment_message_payed)
                .setPositiveButton(R.string.dialog_close, null);
        } else if (!billingSupported || listener == null) {
            builder.setMessage(R.string.payment_response_code_billing_unavailable)
                .setPositiveButton(R.string.dialog_close, null);
        } else {
            builder.setMessage(R.string.payment_message)
                .setPositiveButton(R.string.payment_buy,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onPurchaseRequested();
                        }
                    })
                .setNeutralButton(R.string.payment_restore,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            restoring = true;
                            listener.onRestoreRequested();
                        }
                    })
                .setNegativeButton(R.string.dialog_close, null);
        }
        builder.show();
    }

    /**
     * Ends a restore asked from the dialog with a toast of its outcome. A null result means the
     * caller has told the user already.
     */
    public static void forwardResult(final BillingResult result) {
        DebugLog.verbose("BillingAPI_v3", result);
        if (!restoring) {
            return;
        }
        restoring = false;
        if (result == null) {
            return;
        }
        final int messageResId = result.isFailure() ? R.string.payment_restore_failed
            : state == PaymentState.PAYED ? R.string.payment_restore_done
            : R.string.payment_restore_not_found;
        Toast.makeText(appContext, messageResId, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the state from the service's answer: PAYED with a bought purchase of the subscription,
     * unpaid without one. The listener hears of a change.
     */
    public static void recordPurchase(final Context context, final Purchase purchase,
                                      final BillingResult result) {
        if (result.isSuccess()) {
            onBillingSupported(context);
        }
        final PaymentState newState = purchase != null && purchase.isPurchased()
            ? PaymentState.PAYED : PaymentState.NOT_PAYED;
        if (newState != state) {
            state = newState;
            if (listener != null) {
                listener.onPaymentChanged();
            }
        }
        forwardResult(result);
    }
}
