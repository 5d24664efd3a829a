package com.caltavia.ttplugins.banners;

import java.util.TimerTask;

/**
 * Requests the next banner once the display time is over.
 */
public final class AdRequestTimerTask extends TimerTask {

    public final TTPBanners banners;

    public AdRequestTimerTask(TTPBanners banners) {
        this.banners = banners;
    }

    @Override
    public void run() {
        banners.requestAd();
    }
}
