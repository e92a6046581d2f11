// Stand-in for the Mobile Ads SDK's AdX request: there is no network to send it to, so it carries
// nothing.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
    public static class Builder {
        /**
         * The device id is ignored here, while the SDK's builder records it for test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
