// Stand-in for the Google Mobile Ads SDK (not served by any registry): an ad request; the extras
// given to it do not change the stand-in's ads.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final class Builder {
        /** The stand-in's ads do not depend on the extras. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) { return this; }

        public AdRequest build() { return new AdRequest(); }
    }
}
