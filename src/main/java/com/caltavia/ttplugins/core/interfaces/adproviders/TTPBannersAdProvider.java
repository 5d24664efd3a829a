package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

public interface TTPBannersAdProvider {
    void calculateBannerSizes(boolean landscape);

    void setAdKey(String key);

    void setListener(TTPBannersListener listener);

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
