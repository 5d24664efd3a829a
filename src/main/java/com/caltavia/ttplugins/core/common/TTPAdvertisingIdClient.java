package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** The advertising id that Google Play services keeps on the device. */
public final class TTPAdvertisingIdClient {
    private static final String TAG = "TTPAdvertisingIdClient";

    public interface Listener {
        void onAdInfo(AdInfo adInfo);
    }

    public static final class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        /** Null when the device offers no advertising id. */
        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    private TTPAdvertisingIdClient() {}

    /**
     * Always returns null: the info is read from Google Play services on a worker thread and handed
     * to listener, with no id where the device has no Play services.
     */
    public static AdInfo getAdvertisingIdInfo(Context context, Listener listener) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            AdInfo info = new AdInfo(null, false);
            try {
                AdvertisingIdClient.Info id = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                info = new AdInfo(id.getId(), id.isLimitAdTrackingEnabled());
                TTPUtils.advertisingId = id.getId() != null ? id.getId() : "";
            } catch (Exception e) {
                Log.e(TAG, "getAdvertisingIdInfo: " + e);
            }
            listener.onAdInfo(info);
        }).start();
        return null;
    }
}
