/*
 * Configures the holder's provider WebView with the static HouseAdsBannersProvider.setUpWebView,
 * sets loaded to true, and then notifies the provider's listener through onInitialized.
 */
package com.caltavia.ttplugins.banners.providers;

public final class BannerProviderShowTask implements Runnable {

    public final BannerProviderHolder holder;

    public BannerProviderShowTask(BannerProviderHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        HouseAdsBannersProvider.setUpWebView(this.holder.provider);
        holder.provider.loaded = true;
        holder.provider.listener.onInitialized();
    }
}
