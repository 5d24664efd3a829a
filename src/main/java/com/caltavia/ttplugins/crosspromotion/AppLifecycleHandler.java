/*
 * Relays host lifecycle events into the shared TTPCrossPromotionImpl state. Resume clears the
 * paused flag and, once the SDK is up, retries caching. Pause sets the flag and cancels any
 * pending retry timer, so handleCaching and the load-failure path stop starting work while the app
 * is in the background.
 */
package com.caltavia.ttplugins.crosspromotion;

import android.os.Bundle;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class AppLifecycleHandler extends AppLifeCycleOptionalListener {

    public final TTPCrossPromotionImpl promotion;

    public AppLifecycleHandler(TTPCrossPromotionImpl promotion) {
        this.promotion = promotion;
    }

    @Override
    public final boolean onBackPressed() {
        // The short-circuit keeps the SDK from being asked before it is initialized; when the SDK
        // consumes the press, false is returned instead of the base result.
        boolean handled = promotion.chartboostInitialized && Chartboost.onBackPressed();
        return handled ? false : super.onBackPressed();
    }

    @Override
    public final void onStart(Bundle extras) {
        super.onStart(extras);
        Log.d("TTPCrossPromotionImpl", "onStart");
    }

    @Override
    public final void onResume(TTPSessionMgr.SessionState previousState) {
        super.onResume(previousState);
        Log.d("TTPCrossPromotionImpl", "onResume: isChartboostInitialized=" + promotion.chartboostInitialized);
        promotion.paused = false;
        if( promotion.chartboostInitialized){
            promotion.handleCaching();
        }
    }

    @Override
    public final void onPaused() {
        super.onPaused();
        promotion.paused = true;
        if (promotion.retryTimer != null) {
            promotion.retryTimer.cancel();
            promotion.retryTimer = null;
        }
    }

}
