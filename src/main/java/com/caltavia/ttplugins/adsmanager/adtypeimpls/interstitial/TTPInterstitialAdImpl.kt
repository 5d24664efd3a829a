/*
 * Serves a single fixed ad unit: both key getters return the constructor key, so the key is never
 * null and every load uses it. Because isLastAdUnit keeps its default of true, one failed load
 * ends the attempt. Each report stores the request ID before notifying the listener.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 *  Has only one AdUnit Key and always loads it
 */
internal class TTPInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    interstitialAdsListener: TTPInterstitialAdListener
) : TTPBaseInterstitialAdImpl(serviceMap, interstitialAdsListener) {
    override val tag: String
        get() = "TTPInterstitialAdImpl"
    override fun getNextAdUnitKey(): String {
        return key
    }

    override fun getCurrentAdUnitKey(): String {
        return key
    }

    override fun reportAdFailedToLoad(
        key: String,
        error: String,
        isLast: Boolean,
        adRequestId: String
    ) {
        this.adRequestId = adRequestId
        // The listener receives null and true no matter what isLast holds.
        interstitialAdsListener.onFailedToLoad(this, error, null, true)
        interstitialAdsListener.onAdIsNotReady(error, network)
    }

    override fun reportAdLoaded(key: String, networkName: String,adRequestId: String) {
        this.adRequestId = adRequestId
        // Passes the inherited loadTime, and the final argument is always false here.
        interstitialAdsListener.onLoaded(this, loadTime, key, false)
        interstitialAdsListener.onAdIsReady(network)
    }
}
