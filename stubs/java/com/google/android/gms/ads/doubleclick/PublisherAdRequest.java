/*
 * Stand-in for Google Mobile Ads' PublisherAdRequest (play-services-ads), which can't be had
 * here. The stand-in view serves no ads, so a request carries nothing.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    /** Marks the emulator as a test device; a placeholder value. */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    PublisherAdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(final String deviceId) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
