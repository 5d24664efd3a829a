/*
 * Stores each connectivity change in the promotion's connected flag and reruns handleCaching,
 * which refuses to load while disconnected, so regaining a network can start a pending cache.
 */
package com.caltavia.ttplugins.crosspromotion;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPConnectivityManager;

public final class ConnectivityListener implements TTPConnectivityManager.Listener {

    public final TTPCrossPromotionImpl promotion;

    public ConnectivityListener(TTPCrossPromotionImpl promotion) {
        this.promotion = promotion;
    }

    @Override
    public final void onConnectivityChanged(boolean isConnected) {
        promotion.connected = isConnected;
        Log.d("TTPCrossPromotionImpl", "onConnectivityChanged:: connected - " + isConnected);
        promotion.handleCaching();
    }

}
