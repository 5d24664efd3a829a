package com.caltavia.ttplugins.banners;

/**
 * Maps a provider type (1 Admob, 2 house ads, 3 no banner) to the branch of
 * BannerManager.chooseProvider that displays it: 0, 1 or 2. Any other type gives -1.
 */
public final class BannerTypeResolver {

    public static int resolve(int adProviderType) {
        return adProviderType >= 1 && adProviderType <= 3 ? adProviderType - 1 : -1;
    }
}
