// Stand-in for the Google Mobile Ads "Next-Gen" SDK (not served by any registry): what
// MobileAds.initialize starts with.
package com.google.android.libraries.ads.mobile.sdk.initialization;

import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration;

public final class InitializationConfig {
    private final RequestConfiguration requestConfiguration;

    private InitializationConfig(RequestConfiguration requestConfiguration) {
        this.requestConfiguration = requestConfiguration;
    }

    /** May be null. */
    public RequestConfiguration getRequestConfiguration() { return requestConfiguration; }

    public static final class Builder {
        private RequestConfiguration requestConfiguration;

        public Builder(String applicationId) {}

        public Builder setRequestConfiguration(RequestConfiguration configuration) { requestConfiguration = configuration; return this; }

        public InitializationConfig build() { return new InitializationConfig(requestConfiguration); }
    }
}
