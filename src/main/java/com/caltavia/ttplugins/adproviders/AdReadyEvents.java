package com.caltavia.ttplugins.adproviders;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

public abstract class AdReadyEvents {
    // bit 0x20 of defaultsMask means the unit id argument was left at its default (null)
    public static void sendAdReady(TTPAdProviderImpl provider,
                                   boolean isReady,
                                   String isAdmobSDK,
                                   TTPAdType adType,
                                   TTPAd ad,
                                   Double valueInMicros,
                                   String originalUnitId,
                                   int defaultsMask) {
        // Only bit 0x20 of defaultsMask is checked; when set, originalUnitId is replaced by null.
        // The last argument to sendAdReadyEvent is always null.
        provider.sendAdReadyEvent(isReady, isAdmobSDK, adType, ad, valueInMicros,
                (defaultsMask & 0x20) != 0 ? null : originalUnitId, null);
    }

    /** The banner adapter's form: no argument left at its default. */
    public static void sendAdReady(TTPAdProviderImpl provider, boolean isReady, String isAdmobSDK, TTPAdType adType,
                                   TTPAd ad, Double valueInMicros, String originalUnitId) {
        sendAdReady(provider, isReady, isAdmobSDK, adType, ad, valueInMicros, originalUnitId, 0);
    }
}
