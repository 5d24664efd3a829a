// Stand-in for the Google Mobile Ads "Next-Gen" SDK (not served by any registry): the adapters'
// states after initialization.
package com.google.android.libraries.ads.mobile.sdk.initialization;

import java.util.Map;

public final class InitializationStatus {
    private final Map<String, AdapterStatus> adapterStatusMap;

    public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap) { this.adapterStatusMap = adapterStatusMap; }

    /** Adapter class name to its status. */
    public Map<String, AdapterStatus> getAdapterStatusMap() { return adapterStatusMap; }
}
