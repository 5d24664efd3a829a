package com.caltavia.ttplugins.banners;

import android.view.View;

import com.caltavia.ttplugins.banners.providers.BannersProvider;

/**
 * Executor task of a provider's load (loaded true) or failure (false): records it, then displays
 * the provider BannerManager.show would choose now (loaded Admob, then loaded house ads, else no
 * banner). Does nothing once the show request was cleared by a hide or pause.
 */
public class BannerStateTask implements Runnable {

    public final BannerManager manager;
    public final int providerType;
    public final boolean loaded;

    public BannerStateTask(BannerManager manager, int providerType, boolean loaded) {
        this.manager = manager;
        this.providerType = providerType;
        this.loaded = loaded;
    }

    @Override
    public void run() {
        if (!manager.showRequested) {
            return;
        }
        BannersProvider provider = providerType == 1 ? manager.admobProvider : manager.houseAdsProvider;
        provider.loaded = loaded;
        int type = 3;
        if (manager.admobProvider.isEnabled() && manager.admobProvider.loaded) {
            type = 1;
        } else if (!manager.houseAdsProvider.disabled && manager.houseAdsProvider.loaded) {
            type = 2;
        }
        // chooseProvider(3) forgets the current view; it leaves the layout here.
        final View view = manager.currentView;
        if (type == 3 && view != null) {
            manager.appInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    manager.bannerLayout.removeView(view);
                }
            });
        }
        manager.chooseProvider(type);
    }
}
