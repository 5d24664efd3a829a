/*
 * Banner provider of one mediation. It initializes with an orientation, sizes banners, takes a key
 * and a listener, and requests banners. It reports its view, its pixel height, house-ad and real
 * sizes as pairs, and event parameters as JSON.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

import org.json.JSONObject;

public interface TTPBannersAdProvider {
    void calculateBannerSizes(boolean landscape);

    void setAdKey(String key);

    void setListener(TTPBannersListener listener);

    JSONObject createFirebaseAdImpressionEvent();

    JSONObject getAdShowEventParameters();

    View getAdView();

    int getHeightInPixels();

    Pair<Integer, Integer> getHouseAdsBannerSize();

    Pair<Integer, Integer> getRealBannerSize();

    void initBanners(Boolean landscapeMode);

    boolean isInitialized();

    void notifyHide();

    void notifyShow();

    void requestBanner();
}
