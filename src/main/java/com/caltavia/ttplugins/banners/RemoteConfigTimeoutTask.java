/*
 * Blocks its thread for the timeout, then falls back to the local configuration by passing null to
 * onRemoteConfigReady, unless a configuration was applied in the meantime.
 */
package com.caltavia.ttplugins.banners;

import android.util.Log;

/**
 * Applies the local configuration when no remote configuration has arrived within the timeout.
 */
public final class RemoteConfigTimeoutTask implements Runnable {

    private static final long TIMEOUT_MILLIS = 5000;

    public final TTPBanners banners;

    public RemoteConfigTimeoutTask(TTPBanners banners) {
        this.banners = banners;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(TIMEOUT_MILLIS);
        } catch (InterruptedException e) {
            // An interrupt cancels the fallback altogether.
            return;
        }
        // The flag is read only after the full 5000 ms.
        if (!banners.configApplied) {
            Log.v("TTPBanners", "remote configuration timed out");
            banners.onRemoteConfigReady(null);
        }
    }
}
