package jp.norrato.jigtwi.android.payment.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.List;

import jp.norrato.jigtwi.android.util.DebugLog;

/**
 * Talks to Google Play's billing service for one activity. Setup, queries and the observers'
 * answers run on the main thread, posted after the call; create it on the main thread.
 */
public final class BillingHelper {
    private static final String ITEM_TYPE_SUBS = "subs";

    private final Context context;
    private final Handler handler = new Handler();
    private BillingService service;
    private boolean setupDone;

    /** The running purchase flow; its result comes back through handleActivityResult. */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private BillingListener purchaseListener;

    /**
     * publicKey is the app's Play licence key. Purchases are taken as the service reports them:
     * no signature is checked against the key.
     */
    public BillingHelper(final Context context, final String publicKey) {
        this.context = context;
    }

    /** Connects to the billing service. */
    public void prepare() {
        service = InAppBillingService.bind(context);
    }

    /** Asks the service whether subscriptions can be sold; the listener gets the answer. */
    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(
                        BillingService.RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
                    return;
                }
                final int response =
                    service.isBillingSupported(context.getPackageName(), ITEM_TYPE_SUBS);
                setupDone = response == BillingService.RESULT_OK;
                listener.onSetupFinished(new BillingResult(response,
                    setupDone ? "Setup successful." : "Subscriptions not available."));
            }
        });
    }

    /**
     * Reads the subscriptions owned and hands them to observer.
     *
     * @throws IllegalStateException when setup has not succeeded or the helper is disposed
     */
    public void queryInventory(final BillingObserver observer) {
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up.");
        }
        handler.post(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                final BillingResult result = loadPurchases(inventory);
                observer.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    private BillingResult loadPurchases(final Inventory inventory) {
        if (service == null) {
            return new BillingResult(BillingService.RESULT_BILLING_UNAVAILABLE,
                                     "Billing service disconnected.");
        }
        final Bundle answer = service.getPurchases(context.getPackageName(), ITEM_TYPE_SUBS);
        final int response =
            answer.getInt(BillingService.RESPONSE_CODE, BillingService.RESULT_ERROR);
        if (response != BillingService.RESULT_OK) {
            return new BillingResult(response, "Error refreshing inventory.");
        }
        final List<String> purchases =
            answer.getStringArrayList(BillingService.INAPP_PURCHASE_DATA_LIST);
        if (purchases == null) {
            return new BillingResult(BillingService.RESULT_ERROR,
                                     "Bad response: no purchase list.");
        }
        try {
            for (String json : purchases) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_SUBS, json));
            }
        } catch (JSONException e) {
            DebugLog.logException(e);
            return new BillingResult(BillingService.RESULT_ERROR,
                                     "Bad response: unreadable purchase.");
        }
        return new BillingResult(BillingService.RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Opens the service's purchase screen for sku; its result arrives in handleActivityResult
     * under requestCode. A refusal reaches the listener at once, without a purchase.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku,
                                   final String itemType, final int requestCode,
                                   final BillingListener listener, final String extraData) {
        BillingResult failure;
        if (!setupDone || service == null) {
            failure = new BillingResult(BillingService.RESULT_BILLING_UNAVAILABLE,
                                        "Billing is not set up.");
        } else {
            final Bundle answer = service.getBuyIntent(context.getPackageName(), sku,
                                                       itemType, extraData);
            final int response =
                answer.getInt(BillingService.RESPONSE_CODE, BillingService.RESULT_ERROR);
            final PendingIntent buyIntent = answer.getParcelable(BillingService.BUY_INTENT);
            if (response != BillingService.RESULT_OK || buyIntent == null) {
                failure = new BillingResult(response, "Unable to buy item.");
            } else {
                purchaseRequestCode = requestCode;
                purchaseItemType = itemType;
                purchaseListener = listener;
                try {
                    activity.startIntentSenderForResult(buyIntent.getIntentSender(),
                                                        requestCode, new Intent(), 0, 0, 0);
                    return;
                } catch (IntentSender.SendIntentException e) {
                    DebugLog.logException(e);
                    purchaseListener = null;
                    failure = new BillingResult(BillingService.RESULT_ERROR,
                                                "Failed to send intent.");
                }
            }
        }
        listener.onPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's result. Returns false when requestCode is not the running
     * purchase flow's, so the activity handles it itself.
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode,
                                        final Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        final BillingListener listener = purchaseListener;
        purchaseListener = null;

        BillingResult result;
        Purchase purchase = null;
        final String json = data == null ? null
            : data.getStringExtra(BillingService.INAPP_PURCHASE_DATA);
        final int response = data == null ? BillingService.RESULT_ERROR
            : data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_OK);
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(BillingService.RESULT_USER_CANCELED,
                                       "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BillingService.RESULT_OK) {
            result = new BillingResult(response, "Problem purchasing item.");
        } else if (json == null) {
            result = new BillingResult(BillingService.RESULT_ERROR,
                                       "Bad response: no purchase data.");
        } else {
            try {
                purchase = new Purchase(purchaseItemType, json);
                result = new BillingResult(BillingService.RESULT_OK, "Success");
            } catch (JSONException e) {
                DebugLog.logException(e);
                result = new BillingResult(BillingService.RESULT_ERROR,
                                           "Bad response: unreadable purchase.");
            }
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /** Disconnects; answers still pending find no service and report a failure. */
    public void dispose() {
        setupDone = false;
        service = null;
        purchaseListener = null;
    }
}
