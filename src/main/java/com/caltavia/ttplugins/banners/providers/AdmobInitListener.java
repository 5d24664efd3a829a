package com.caltavia.ttplugins.banners.providers;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener;

public final class AdmobInitListener implements TTPMediationListener {

    public final AdmobBannersProvider provider;

    public AdmobInitListener(AdmobBannersProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onMediationInit() {
        Log.d("TTPAdmobBannersProvider", "initAdmob::admobInitialized");
        // Deferred path for when mediation was not initiated at construction. false still skips
        // init without an ad unit id.
        provider.initBannersService(false);
    }
}
