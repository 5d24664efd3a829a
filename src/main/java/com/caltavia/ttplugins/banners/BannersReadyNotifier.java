package com.caltavia.ttplugins.banners;

/**
 * Runnable used to notify Unity that banners are ready.
 */
public final class BannersReadyNotifier implements Runnable {

    public final TTPBanners banners;

    public BannersReadyNotifier(TTPBanners banners) {
        this.banners = banners;
    }

    @Override
    public void run() {
        // Sends an empty payload; only the method name carries the ready signal to Unity.
        this.banners.unityMessenger.unityBridge.unitySendMessage("OnBannersReady", "");
    }
}
