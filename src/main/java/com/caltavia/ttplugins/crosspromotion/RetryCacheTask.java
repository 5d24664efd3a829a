/*
 * Timer task that reruns handleCaching on the timer's background thread, scheduled 30 seconds
 * after a failed interstitial load.
 */
package com.caltavia.ttplugins.crosspromotion;

import java.util.TimerTask;

public final class RetryCacheTask extends TimerTask {

    public final TTPCrossPromotionImpl promotion;

    public RetryCacheTask(TTPCrossPromotionImpl promotion) {
        this.promotion = promotion;
    }

    @Override
    public final void run() {
        promotion.handleCaching();
    }

}
