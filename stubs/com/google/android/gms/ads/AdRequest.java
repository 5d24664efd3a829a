// Stand-in for the Google Mobile Ads SDK (not served by any registry): an ad request, carrying per-
// adapter extras bundles.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
    private final Map<Class<?>, Bundle> extras;

    private AdRequest(Map<Class<?>, Bundle> extras) { this.extras = extras; }

    /** The extras added for this adapter class, or null. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) { return extras.get(adapterClass); }

    public static final class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() { return new AdRequest(new HashMap<>(extras)); }
    }
}
