package jp.norrato.jigtwi.android.payment;

/**
 * Play billing settings of the premium subscription. All three are placeholders: no real key or
 * product of the app is kept here.
 */
public final class PaymentConfig {
    /** The app's Play licence key (Base64); a placeholder. */
    public static final String publicKey = "PLACEHOLDER_PLAY_PUBLIC_KEY";
    /** The subscription that makes the app premium; a placeholder id. */
    public static final String productId = "premium_subscription";
    /** Request code of the purchase flow's activity result. */
    public static final int requestCode = 10001;
}
