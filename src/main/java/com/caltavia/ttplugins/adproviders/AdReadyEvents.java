package com.caltavia.ttplugins.adproviders;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

public abstract class AdReadyEvents {
    // bit 0x20 of defaultsMask means the error message argument was left at its default (null)
    public static void sendAdReady(TTPAdProviderImpl provider,
                                   boolean isReady,
                                   String adNetwork,
                                   TTPAdType adType,
                                   TTPAd ad,
                                   Double loadTime,
                                   String errorMessage,
                                   int defaultsMask) {
        // Only bit 0x20 of defaultsMask is checked; when set, errorMessage is replaced by null.
        // The last argument to sendAdReadyEvent is always null.
        provider.sendAdReadyEvent(isReady, adNetwork, adType, ad, loadTime,
                (defaultsMask & 0x20) != 0 ? null : errorMessage, null);
    }

    /** The banner adapter's form: no argument left at its default. */
    public static void sendAdReady(TTPAdProviderImpl provider, boolean isReady, String adNetwork, TTPAdType adType,
                                   TTPAd ad, Double loadTime, String errorMessage) {
        sendAdReady(provider, isReady, adNetwork, adType, ad, loadTime, errorMessage, 0);
    }
}
