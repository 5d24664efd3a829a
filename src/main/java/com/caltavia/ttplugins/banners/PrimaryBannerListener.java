/*
 * Relays Admob provider events to BannerManager. Initialization triggers an ad request through
 * onInit(true). Load results queue a BannerStateTask for mode 1, but only after show was
 * requested. Revenue data is forwarded to the unityBridge as JSON.
 */
package com.caltavia.ttplugins.banners;

import org.json.JSONObject;

import com.caltavia.ttplugins.banners.providers.BannerProviderListener;

public final class PrimaryBannerListener implements BannerProviderListener {

    public final BannerManager manager;

    public PrimaryBannerListener(BannerManager manager) {
        this.manager = manager;
    }

    @Override
    public void onInitialized() {
        BannerManager.onInit(manager, true);
    }

    @Override
    public void onBannerFailed() {
        // Before show() has been called, results are dropped rather than queued.
        if (manager.showRequested) {
            manager.executor.submit(new BannerStateTask(manager,
                    1,
                    false));
        }
    }

    @Override
    public void onBannerShown() {
        if (manager.showRequested) {
            manager.executor.submit(new BannerStateTask(manager,
                    1,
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
