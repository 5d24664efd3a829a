/*
 * Relays house-ads provider events to BannerManager. Initialization runs the one-time readiness
 * step through onInit(false). Load results queue a BannerStateTask for mode 2, but only after show
 * was requested. Revenue data goes to the unityBridge as JSON.
 */
package com.caltavia.ttplugins.banners;

import org.json.JSONObject;

import com.caltavia.ttplugins.banners.providers.BannerProviderListener;

public final class SecondaryBannerListener implements BannerProviderListener {

    public final BannerManager manager;

    public SecondaryBannerListener(BannerManager manager) {
        this.manager = manager;
    }

    @Override
    public void onInitialized() {
        BannerManager.onInit(manager, false);
    }

    @Override
    public void onBannerFailed() {
        // Ignored until show() has set showRequested.
        if (manager.showRequested) {
            manager.executor.submit(new BannerStateTask(manager,
                    2,
                    false));
        }
    }

    @Override
    public void onBannerShown() {
        if (manager.showRequested) {
            manager.executor.submit(new BannerStateTask(manager,
                    2,
                    true));
        }
    }

    @Override
    public void onILRD(JSONObject params) {
        // A null payload is sent as an empty JSON object.
        String message = params != null ? params.toString() : "{}";
        if (manager.bannersRef.banners.unityMessenger != null) manager.bannersRef.banners.unityMessenger.unityBridge.unitySendMessage("OnBannersILRD", message);
    }
}
