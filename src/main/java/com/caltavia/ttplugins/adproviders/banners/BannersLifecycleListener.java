package com.caltavia.ttplugins.adproviders.banners;

import android.content.Intent;
import android.os.Bundle;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPSessionMgr;

/**
 * Forwards app resume and pause to the provider's banner ad. The other callbacks do nothing, and both
 * boolean callbacks always return false.
 */
public final class BannersLifecycleListener implements TTPAppLifeCycleMgr.Listener {
    public final AdmobBannersProvider provider;

    public BannersLifecycleListener(AdmobBannersProvider provider) {
        this.provider = provider;
    }

    public final void onResume(TTPSessionMgr.SessionState sessionState) {
        // provider.bannerAd must be assigned before this listener receives events, or these calls
        // throw NullPointerException.
        provider.bannerAd.onResume();
    }

    public final void onPaused() {
        provider.bannerAd.onPause();
    }

    public final void onDestroy() {
    }

    public final void onStart(Bundle bundle) {
    }

    public final void onStop() {
    }

    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    public final boolean onBackPressed() {
        return false;
    }
}
