/*
 * Loads an interstitial by walking an ordered list of ad unit keys from the front, consuming each
 * key as it is handed out. The base class's loadAd is called after the timing fields are set.
 * getNextAdUnitKey and isLastAdUnit tell the caller which key to try next and whether the list is
 * used up. The report methods log timings, store the request id and forward results to the
 * listener; onAdIsNotReady is sent only when the last key fails.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

internal class TTPWaterfallInterstitialAdImpl(
  serviceMap: TTPServiceManager.ServiceMap,
  private var waterfall: MutableList<String>, interstitialAdsListener: TTPInterstitialAdListener,
) :
  TTPBaseInterstitialAdImpl(serviceMap, interstitialAdsListener) {
    /**
     * initialLoadStartTime is set on the first loadAd only, while loadStartTime is reset on every
     * call, so the logs show both per-attempt and cumulative times.
     */
    private var initialLoadStartTime:Long = 0
    private var loadStartTime:Long = 0
    private var currentKey: String = ""
    private var isFirstLoad = true

    /**
     * Example: a first call at 1000 ms, a second at 4000 ms, and a load reported at 5500 ms give
     * 1.5 s for the attempt and 4.5 s in total.
     */
    override suspend fun loadAd(callbackAdLoadedSuccessfully : () -> Unit): Boolean {
        if (isFirstLoad) {
            initialLoadStartTime = System.currentTimeMillis()
            isFirstLoad = false
        }
        loadStartTime = System.currentTimeMillis()
        Log.d(tag, "loadAd start of the interstitialWaterfall count = ${waterfall.size}")
        return super.loadAd(callbackAdLoadedSuccessfully)
    }

    override val tag: String
        get() = "TTPWaterfallInterstitialAdImpl"

    override fun getNextAdUnitKey(): String? {
        if (waterfall.isEmpty()) {
            TTPErrorCenter.sharedInstance()
                .recordErrorCode(TTPErrorCode.Monetization_Inter_Waterfall_Empty)
            return null
        }
        // The head entry is removed, so a key is never returned twice. For example, [a, b] yields
        // a, then b, then null.
        currentKey = waterfall.removeAt(0)
        return currentKey
    }

    override fun getCurrentAdUnitKey(): String {
        return currentKey
    }

    /**
     * This is true once no keys remain, meaning the key just tried was the final one.
     */
    override fun isLastAdUnit(): Boolean {
        if (waterfall.isEmpty()) {
            val loadingTimeInSeconds = getLoadingTimeInSeconds(initialLoadStartTime)
            Log.d(
                tag,
                "onAdFailedToLoad total loading time = $loadingTimeInSeconds seconds"
            )
            return true
        }
        return false
    }

    override fun reportAdLoaded(key: String, networkName:String, adRequestId: String) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(loadStartTime)
        val totalLoadingTimeInSeconds = getLoadingTimeInSeconds(initialLoadStartTime)

        Log.d(
            tag,
            "onAdLoaded from key = $key and loading time of $loadingTimeInSeconds seconds"
        )
        Log.d(
            tag,
            "onAdLoaded adNetwork = $networkName, total loading time = $totalLoadingTimeInSeconds seconds"
        )
        this.adRequestId = adRequestId
        interstitialAdsListener.onLoaded(this, loadTime, key, true)
        interstitialAdsListener.onAdIsReady(network)
    }

    override fun reportAdFailedToLoad(
        key: String,
        error: String,
        isLast: Boolean,
        adRequestId: String
    ) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(loadStartTime)
        Log.d(
            tag,
            "onAdFailedToLoad from key = $key and loading time of $loadingTimeInSeconds seconds"
        )
        Log.d(tag, "onAdFailedToLoad interstitialWaterfall count = ${waterfall.size}")
        this.adRequestId = adRequestId
        interstitialAdsListener.onFailedToLoad(this, error, key, isLast)
        // Earlier failures reach onFailedToLoad with isLast false, and only the final one also
        // reports not-ready.
        if (isLast) {
            interstitialAdsListener.onAdIsNotReady(error, network)
        }
    }

    /**
     * Example: 2350 ms elapsed gives 2.35.
     */
    private fun getLoadingTimeInSeconds(startTime: Long): Double {
        return (System.currentTimeMillis() - startTime) / 1000.0
    }
}
