package com.caltavia.ttplugins.banners;

/**
 * Executor task of a hide or pause: switches the manager to the given provider type (3, no
 * banner).
 */
public final class BannersManagerTask implements Runnable {

    public final BannerManager manager;
    public final int adProviderType;

    public BannersManagerTask(BannerManager manager, int adProviderType) {
        this.manager = manager;
        this.adProviderType = adProviderType;
    }

    @Override
    public void run() {
        manager.chooseProvider(adProviderType);
    }
}
