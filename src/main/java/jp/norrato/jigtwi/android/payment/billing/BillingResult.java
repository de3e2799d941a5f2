/*
 * Pairs a billing service response code with a log message. Success means exactly RESULT_OK, so
 * every other code, including a user cancel or an item already owned, counts as a failure.
 */
package jp.norrato.jigtwi.android.payment.billing;

/**
 * A billing service response code (BillingService.RESULT_*) with a message for the log.
 */
public final class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(final int response, final String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingService.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
