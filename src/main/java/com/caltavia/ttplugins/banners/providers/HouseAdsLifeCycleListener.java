/*
 * Forwards the app's pause and resume to the house-ads WebView, so the page's processing stops
 * while the app is in the background. Only these two events are overridden; the rest are left to
 * the base class.
 */
package com.caltavia.ttplugins.banners.providers;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

/**
 * Pauses and resumes the house-ads WebView with the app.
 */
public final class HouseAdsLifeCycleListener extends AppLifeCycleOptionalListener {

    public final HouseAdsBannersProvider provider;

    public HouseAdsLifeCycleListener(HouseAdsBannersProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        // A null webView means there is nothing to resume, so the event is dropped; onPaused
        // checks the same way.
        if (provider.webView != null) {
            provider.webView.onResume();
        }
    }

    @Override
    public void onPaused() {
        if (provider.webView != null) {
            provider.webView.onPause();
        }
    }
}
