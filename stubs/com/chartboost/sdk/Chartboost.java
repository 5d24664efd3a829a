// Stand-in for the Chartboost SDK 7.x/8.0.x static API (not served by any registry): start,
// interstitial caching and showing per location, and the personal-data consent. Callbacks reach the
// delegate on the main looper; the host closes a shown ad with closeInterstitial().
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError.CBImpressionError;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Chartboost {
    public enum CBPIDataUseConsent { NO_BEHAVIORAL, YES_BEHAVIORAL }

    private static final Set<String> locationsWithAds = ConcurrentHashMap.newKeySet();
    private static final Set<String> cached = ConcurrentHashMap.newKeySet();
    private static volatile ChartboostDelegate delegate;
    private static volatile boolean started;
    private static volatile boolean autoCacheAds = true;
    private static volatile String shownLocation;
    private static volatile CBPIDataUseConsent piDataUseConsent;

    static {
        locationsWithAds.addAll(Arrays.asList("sessionStart", "Default"));
    }

    private Chartboost() {}

    private static void post(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }

    /** Host control: the locations that have an ad to cache (default "sessionStart" and "Default"); forgets what was cached. */
    public static void setLocationsWithAds(String... locations) {
        cached.clear();
        locationsWithAds.clear();
        Collections.addAll(locationsWithAds, locations);
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) { delegate = chartboostDelegate; }

    /** didInitialize follows on the main looper when appId is non-empty. */
    public static void startWithAppId(Context context, String appId, String appSignature) {
        if (appId == null || appId.isEmpty()) return;
        post(() -> {
            started = true;
            ChartboostDelegate d = delegate;
            if (d != null) d.didInitialize();
        });
    }

    /** Accepted and ignored: the stand-in does not log. */
    public static void setLoggingLevel(CBLogging.Level level) {}

    public static void setAutoCacheAds(boolean autoCache) { autoCacheAds = autoCache; }

    public static boolean hasInterstitial(String location) { return cached.contains(location); }

    public static void cacheInterstitial(String location) {
        post(() -> {
            ChartboostDelegate d = delegate;
            if (!started || !locationsWithAds.contains(location)) {
                if (d != null) {
                    d.didFailToLoadInterstitial(location, started ? CBImpressionError.NO_AD_FOUND : CBImpressionError.SESSION_NOT_STARTED);
                }
                return;
            }
            cached.add(location);
            if (d != null) d.didCacheInterstitial(location);
        });
    }

    /** willDisplayInterstitial then didDisplayInterstitial for a cached location. */
    public static void showInterstitial(String location) {
        post(() -> {
            ChartboostDelegate d = delegate;
            CBImpressionError error = shownLocation != null ? CBImpressionError.IMPRESSION_ALREADY_VISIBLE
                    : !cached.remove(location) ? CBImpressionError.NO_AD_FOUND : null;
            if (error != null) {
                if (d != null) d.didFailToLoadInterstitial(location, error);
                return;
            }
            shownLocation = location;
            if (d != null) {
                d.willDisplayInterstitial(location);
                d.didDisplayInterstitial(location);
            }
            if (autoCacheAds) cacheInterstitial(location);
        });
    }

    /**
     * Host control, on the main thread: closes the shown ad (didCloseInterstitial, then
     * didDismissInterstitial); false if none is shown.
     */
    public static boolean closeInterstitial() {
        String location = shownLocation;
        if (location == null) return false;
        shownLocation = null;
        ChartboostDelegate d = delegate;
        if (d != null) {
            d.didCloseInterstitial(location);
            d.didDismissInterstitial(location);
        }
        return true;
    }

    /** Closes a shown ad and returns true, else false. */
    public static boolean onBackPressed() { return closeInterstitial(); }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) { piDataUseConsent = consent; }

    /** The consent last set, or null. */
    public static CBPIDataUseConsent getPIDataUseConsent() { return piDataUseConsent; }
}
