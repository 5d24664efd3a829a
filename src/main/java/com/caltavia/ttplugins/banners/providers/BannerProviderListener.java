package com.caltavia.ttplugins.banners.providers;

import org.json.JSONObject;

/**
 * Listener interface for banner provider lifecycle events.
 * Implemented by {@link com.caltavia.ttplugins.banners.PrimaryBannerListener}
 * and {@link com.caltavia.ttplugins.banners.SecondaryBannerListener}.
 */
public interface BannerProviderListener {

    /** Called when the provider has been initialized. */
    void onInitialized();

    /** Called when loading or showing a banner has failed. */
    void onBannerFailed();

    /** Called when a banner ad has been loaded. */
    void onBannerShown();

    /**
     * Called when ILRD (Impression Level Revenue Data) is available.
     *
     * @param params JSON object containing revenue data, or null if unavailable.
     */
    void onILRD(JSONObject params);
}
