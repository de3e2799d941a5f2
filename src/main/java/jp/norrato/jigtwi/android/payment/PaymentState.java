package jp.norrato.jigtwi.android.payment;

/**
 * PAYED while the billing service reports the premium subscription as bought; the ads go then.
 */
public enum PaymentState {
    NOT_PAYED,
    PAYED;
}
