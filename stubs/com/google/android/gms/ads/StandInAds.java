// Stand-in support for the Google Mobile Ads SDK stand-ins (not part of that SDK; no registry
// serves it): the shared main-looper load, show and preload behaviour, and the values a host may
// set.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

public final class StandInAds {
    /** The value every paid event carries. */
    public static volatile AdValue paidValue = new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", 1000L);
    /** The adapter named in every response. */
    public static volatile String adapterClassName = "com.google.ads.mediation.admob.AdMobAdapter";
    /** The reward a rewarded ad gives. */
    public static volatile int rewardAmount = 1;
    public static volatile String rewardType = "reward";

    private StandInAds() {}

    public static void post(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }

    /** Null when adUnitId can be served, else the error a load of it gives. */
    public static LoadAdError loadError(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty() ? new LoadAdError(1, "Invalid request: the ad unit id is empty.", null) : null;
    }

    public static ResponseInfo newResponseInfo() { return new ResponseInfo(adapterClassName, UUID.randomUUID().toString()); }

    /** Answers callback on the main looper with a new ad, or with the error for an empty unit id. */
    public static <T> void load(String adUnitId, AdLoadCallback<T> callback, BiFunction<String, ResponseInfo, T> newAd) {
        post(() -> {
            LoadAdError error = loadError(adUnitId);
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onAdLoaded(newAd.apply(adUnitId, newResponseInfo()));
        });
    }

    /** What the full-screen formats share: their properties and the show sequence. */
    public abstract static class FullScreenAd {
        private final String adUnitId;
        private final ResponseInfo responseInfo;
        private volatile FullScreenContentCallback fullScreenContentCallback;
        private volatile OnPaidEventListener onPaidEventListener;
        private boolean shown;

        protected FullScreenAd(String adUnitId, ResponseInfo responseInfo) {
            this.adUnitId = adUnitId;
            this.responseInfo = responseInfo;
        }

        public String getAdUnitId() { return adUnitId; }

        public ResponseInfo getResponseInfo() { return responseInfo; }

        public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

        public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

        public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

        public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

        /**
         * On the main looper: shown, impression, paid event, reward (when given), then dismissed in a
         * later task. A second show fails through onAdFailedToShowFullScreenContent.
         */
        protected void showAd(Runnable reward) {
            post(() -> {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (shown) {
                    if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
                    return;
                }
                shown = true;
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdImpression();
                }
                OnPaidEventListener paid = onPaidEventListener;
                if (paid != null) paid.onPaidEvent(paidValue);
                if (reward != null) reward.run();
                post(() -> {
                    FullScreenContentCallback current = fullScreenContentCallback;
                    if (current != null) current.onAdDismissedFullScreenContent();
                });
            });
        }
    }

    /** The buffers of one format's preloader, keyed by preload id. */
    public static final class Preloader<T> {
        private final BiFunction<String, ResponseInfo, T> newAd;
        private final Map<String, Entry<T>> entries = new HashMap<>();

        public Preloader(BiFunction<String, ResponseInfo, T> newAd) { this.newAd = newAd; }

        private static final class Entry<T> {
            final PreloadConfiguration configuration;
            final PreloadCallbackV2 callback;
            final ArrayDeque<T> ads = new ArrayDeque<>();

            Entry(PreloadConfiguration configuration, PreloadCallbackV2 callback) {
                this.configuration = configuration;
                this.callback = callback;
            }
        }

        /** Fills a buffer of the configuration's size on the main looper; an empty unit id fails once. */
        public void start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
            Entry<T> entry = new Entry<>(configuration, callback);
            synchronized (this) { entries.put(preloadId, entry); }
            LoadAdError error = loadError(configuration.getAdUnitId());
            if (error != null) {
                post(() -> callback.onAdFailedToPreload(preloadId, error));
                return;
            }
            for (int i = 0; i < configuration.getBufferSize(); i++) fill(preloadId, entry);
        }

        private void fill(String preloadId, Entry<T> entry) {
            post(() -> {
                ResponseInfo info = newResponseInfo();
                synchronized (this) {
                    if (entries.get(preloadId) != entry) return;
                    entry.ads.add(newAd.apply(entry.configuration.getAdUnitId(), info));
                }
                entry.callback.onAdPreloaded(preloadId, info);
            });
        }

        public synchronized boolean isAdAvailable(String preloadId) {
            Entry<T> entry = entries.get(preloadId);
            return entry != null && !entry.ads.isEmpty();
        }

        /** Takes the next ad (null when none); an emptied buffer reports onAdsExhausted, then one ad is refilled. */
        public T pollAd(String preloadId) {
            Entry<T> entry;
            T ad;
            boolean exhausted;
            synchronized (this) {
                entry = entries.get(preloadId);
                ad = entry == null ? null : entry.ads.poll();
                exhausted = ad != null && entry.ads.isEmpty();
            }
            if (ad == null) return null;
            if (exhausted) post(() -> entry.callback.onAdsExhausted(preloadId));
            fill(preloadId, entry);
            return ad;
        }

        public synchronized void destroyAll() { entries.clear(); }
    }
}
