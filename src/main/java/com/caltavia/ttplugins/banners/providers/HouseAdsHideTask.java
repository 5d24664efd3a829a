package com.caltavia.ttplugins.banners.providers;

/**
 * UI-thread task: stops the house-ads page while house ads are not displayed. The WebView and the
 * loaded flag stay, so the page can be shown again.
 */
public final class HouseAdsHideTask implements Runnable {

    public final HouseAdsBannersProvider provider;

    public HouseAdsHideTask(HouseAdsBannersProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        if (provider.webView != null) {
            provider.webView.loadUrl("about:blank");
        }
    }
}
