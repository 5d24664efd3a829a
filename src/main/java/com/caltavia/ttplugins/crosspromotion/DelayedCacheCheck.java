package com.caltavia.ttplugins.crosspromotion;

/**
 * Tries caching again a while after an ad was dismissed; handleCaching still checks all its gates.
 */
public final class DelayedCacheCheck implements Runnable {

    public final TTPCrossPromotionImpl promotion;

    public DelayedCacheCheck(TTPCrossPromotionImpl promotion) {
        this.promotion = promotion;
    }

    @Override
    public final void run() {
        promotion.handleCaching();
    }

}
