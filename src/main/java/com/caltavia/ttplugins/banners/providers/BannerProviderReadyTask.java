/*
 * Sets up the holder's provider WebView through HouseAdsBannersProvider.setUpWebView, then marks
 * the provider loaded. Only after that does it call the listener's onInitialized, so the listener
 * sees the provider as loaded.
 */
package com.caltavia.ttplugins.banners.providers;

public final class BannerProviderReadyTask implements Runnable{

    public final BannerProviderHolder holder;

    public BannerProviderReadyTask(BannerProviderHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        HouseAdsBannersProvider.setUpWebView(this.holder.provider);
        holder.provider.loaded = true;
        holder.provider.listener.onInitialized();
    }
}
