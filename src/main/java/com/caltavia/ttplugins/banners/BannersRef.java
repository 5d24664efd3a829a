/*
 * Holds one TTPBanners so the manager and listeners can reach it.
 */
package com.caltavia.ttplugins.banners;

public final class BannersRef {

    public final TTPBanners banners;

    public BannersRef(TTPBanners banners) {
        this.banners = banners;
    }
}
