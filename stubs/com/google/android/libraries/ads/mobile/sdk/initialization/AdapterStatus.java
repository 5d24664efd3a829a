// Stand-in for the Google Mobile Ads "Next-Gen" SDK (not served by any registry): one adapter's
// initialization state.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class AdapterStatus {
    public enum InitializationState { NOT_READY, READY }

    private final InitializationState initializationState;
    private final String description;
    private final int latency;

    public AdapterStatus(InitializationState initializationState, String description, int latency) {
        this.initializationState = initializationState;
        this.description = description;
        this.latency = latency;
    }

    public InitializationState getInitializationState() { return initializationState; }

    public String getDescription() { return description; }

    /** Milliseconds the adapter took to initialize. */
    public int getLatency() { return latency; }
}
