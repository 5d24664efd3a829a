// Stand-in for the Google Mobile Ads "Next-Gen" SDK (not served by any registry): SDK
// initialization, the request configuration and the ad inspector.
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.libraries.ads.mobile.sdk.common.OnAdInspectorClosedListener;
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration;
import com.google.android.libraries.ads.mobile.sdk.initialization.AdapterStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;
import java.util.Collections;

public final class MobileAds {
    private static volatile boolean initialized;
    private static volatile RequestConfiguration requestConfiguration;

    private MobileAds() {}

    /** Completes on the main looper with one adapter's status; the config's request configuration is applied. */
    public static void initialize(Context context, InitializationConfig config, OnAdapterInitializationCompleteListener listener) {
        long started = SystemClock.elapsedRealtime();
        if (config.getRequestConfiguration() != null) requestConfiguration = config.getRequestConfiguration();
        new Handler(Looper.getMainLooper()).post(() -> {
            AdapterStatus status = new AdapterStatus(AdapterStatus.InitializationState.READY, "Ready",
                    (int) (SystemClock.elapsedRealtime() - started));
            initialized = true;
            listener.onAdapterInitializationComplete(new InitializationStatus(
                    Collections.singletonMap(MobileAds.class.getName(), status)));
        });
    }

    public static boolean isInitialized() { return initialized; }

    public static void setRequestConfiguration(RequestConfiguration configuration) { requestConfiguration = configuration; }

    /** The configuration last set, or null. */
    public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }

    /** Calls the listener back on the main looper with no error. */
    public static void openAdInspector(OnAdInspectorClosedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdInspectorClosed(null));
    }
}
