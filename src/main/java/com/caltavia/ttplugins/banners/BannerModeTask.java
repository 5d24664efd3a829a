package com.caltavia.ttplugins.banners;

/**
 * Executor task of BannerManager.show: switches to the provider chosen there.
 */
public final class BannerModeTask implements Runnable {

    public final BannerManager manager;
    public final int mode;

    public BannerModeTask(BannerManager manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public void run() {
        manager.chooseProvider(mode);
    }
}
