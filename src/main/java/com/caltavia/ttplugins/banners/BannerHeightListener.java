/*
 * Reads the banner layout's height once, just before its next draw. It stores the height in
 * adHeight, sends it as {"adHeight":N} via OnBannersStatusChange, then unregisters so later draws
 * don't resend it.
 */
package com.caltavia.ttplugins.banners;

import android.view.ViewTreeObserver;

public final class BannerHeightListener implements ViewTreeObserver.OnPreDrawListener {

    public final TTPBanners banners;

    public BannerHeightListener(TTPBanners banners) {
        this.banners = banners;
    }

    @Override
    public boolean onPreDraw() {
        banners.adHeight = banners.bannerLayout.getHeight();
        banners.unityMessenger.unityBridge.unitySendMessage("OnBannersStatusChange", "{\"adHeight\":" + banners.adHeight + "}");
        this.banners.bannerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
