package com.caltavia.ttplugins.banners;

/**
 * Log names of the BannerManager provider types: 1 Admob, 2 house ads, 3 no banner.
 */
public final class AdProviderType {

    public static String nameOf(int adProviderType) {
        switch (adProviderType) {
            case 1: return "ADMOB";
            case 2: return "HOUSE_ADS";
            case 3: return "NONE";
            default: return "UNKNOWN";
        }
    }
}
