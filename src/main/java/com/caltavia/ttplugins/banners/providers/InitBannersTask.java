/*
 * Runs on the UI thread, posted by initBannersService. It installs an AdmobBannerListener bound to
 * this task, initializes the banner service with forceInit, then reports onInitialized, which
 * makes BannerManager request an ad.
 */
package com.caltavia.ttplugins.banners.providers;

/**
 * Runnable that initializes the Admob banner service. Scheduled by
 * {@link AdmobBannersProvider#initBannersService(Boolean)}.
 */
public final class InitBannersTask implements Runnable {

    public final AdmobBannersProvider provider;
    public final Boolean forceInit;

    public InitBannersTask(AdmobBannersProvider provider, Boolean forceInit) {
        this.provider = provider;
        this.forceInit = forceInit;
    }

    @Override
    public void run() {
        provider.bannersProvider.setListener(new AdmobBannerListener(this));
        provider.bannersProvider.initBanners(forceInit);
        provider.listener.onInitialized();
    }
}
