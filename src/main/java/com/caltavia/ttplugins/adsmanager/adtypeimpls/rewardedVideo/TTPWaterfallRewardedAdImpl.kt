/*
 * Loads a rewarded ad by trying ad unit keys from a list in order, taking the next key each time
 * one is asked for, and logs per-key and total loading times. loadAd stamps the start times and
 * defers to the base class. The key, last-unit and report overrides supply the waterfall-specific
 * parts and forward results to the rewarded ads listener.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

class TTPWaterfallRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private var waterfall: MutableList<String>,
    rewardedAdsListener: TTPRewardedAdsListener
) : TTPBaseRewardedAdImpl(serviceMap, rewardedAdsListener) {

    private var currentKey: String = ""
    /**
     * Only the first loadAd sets initialLoadStartTime, so the total time spans every later loadAd
     * call on this instance, while loadStartTime restarts on each call.
     */
    private var isFirstLoad = true
    private var initialLoadStartTime: Long = 0L
    private var loadStartTime: Long = 0L

    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean {
        if (isFirstLoad) {
            initialLoadStartTime = System.currentTimeMillis()
            isFirstLoad = false
        }
        loadStartTime = System.currentTimeMillis()
        Log.d(tag, "loadAd start of the rewardedAdWaterfall count = ${waterfall.size}")
        return super.loadAd(callbackAdLoadedSuccessfully)
    }

    override val tag: String
        get() = "TTPWaterfallRewardedAdImpl"

    /**
     * Each read removes a key, so reading it twice skips one; with [a, b] successive reads give a,
     * then b, then null after recording the empty-waterfall error.
     */
    override val nextAdUnitKey: String? get() {
        if (waterfall.isEmpty()) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_RV_Waterfall_Empty)
            return null
        }
        currentKey = waterfall.removeAt(0)
        return currentKey
    }

    /**
     * Empty until the first key is taken.
     */
    override val currentAdUnitKey: String get() {
        return currentKey
    }

    /**
     * True once no keys remain, so the key just tried was the last one; the logged total covers
     * the whole waterfall.
     */
    override fun isLastAdUnit(): Boolean {
        if (waterfall.isEmpty()) {
            val totalLoadingTimeInSeconds = getLoadingTimeInSeconds(initialLoadStartTime)
            Log.d(tag, "onAdFailedToLoad total loading time = $totalLoadingTimeInSeconds seconds")
            return true
        }
        return false
    }

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(loadStartTime)
        val totalLoadingTimeInSeconds = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(tag, "onAdLoaded from key = $key and loading time of $loadingTimeInSeconds seconds")
        Log.d(tag, "onAdLoaded adNetwork = $networkName, total loading time = $totalLoadingTimeInSeconds seconds")
        this.adRequestId = adRequestId
        rewardedAdsListener.onLoaded(this, loadTime, key, true)
        rewardedAdsListener.onAdIsReady(network)
    }

    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(loadStartTime)
        Log.d(tag, "onAdFailedToLoad from key = $key and loading time of $loadingTimeInSeconds seconds")
        Log.d(tag, "onAdFailedToLoad rewardedAdsWaterfall count = ${waterfall.size}")
        this.adRequestId = adRequestId
        rewardedAdsListener.onFailedToLoad(this, error, key, isLast, true)
        // Not-ready is reported only when the failure is flagged as the last, not for every key
        // that fails.
        if (isLast) {
            rewardedAdsListener.onAdIsNotReady(error, network)
        }
    }

    /**
     * Elapsed wall-clock time in seconds; a start 2500 ms ago gives 2.5.
     */
    private fun getLoadingTimeInSeconds(startTime: Long): Double {
        return (System.currentTimeMillis() - startTime) / 1000.0
    }
}
