/*
 * Loads an interstitial by trying ad unit keys from a list in order. getNextAdUnitKey takes and
 * removes the head key, and isLastAdUnit reports when the list is used up. The report methods log
 * load times and forward results to the listener, passing this object. Times are measured both
 * from the first loadAd call and from the latest one.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

class TTPWaterfallInterstitialAdImpl (
    serviceMap: TTPServiceManager.ServiceMap,
    private val waterfall : MutableList<String>,
    interstitialAdsListener: TTPInterstitialAdListener
) : TTPBaseInterstitialAdImpl(serviceMap, interstitialAdsListener) {

    /**
     * Only the first loadAd sets initialLoadStartTime, so the total time spans every later loadAd
     * on this object.
     */
    private var isFirstLoad = true

    private var currentKey: String = ""
    private var initialLoadStartTime: Long = 0
    private var loadStartTime: Long = 0

    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit) : Boolean {
        if (isFirstLoad) {
            initialLoadStartTime = System.currentTimeMillis()
            isFirstLoad = false
        }
        loadStartTime = System.currentTimeMillis()

        Log.d(getTag(), "loadAd start of the interstitialWaterfall count = ${waterfall.size}")
        return super.loadAd(callbackAdLoadedSuccessfully)
    }

    override fun getTag(): String {
        return TAG
    }

    override fun getNextAdUnitKey(): String? {
        if (waterfall.isEmpty()) {
            // An empty list records an error code and yields null instead of a key.
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Inter_Waterfall_Empty)
            return null
        }
        // Each key is consumed, so it is tried once per object; e.g. [a, b] gives a, then b, then
        // null.
        currentKey = waterfall.removeAt(0)
        return currentKey
    }

    override fun getCurrentAdUnitKey(): String {
        return currentKey
    }

    /**
     * The key just taken counts as last; e.g. [a] after taking a returns true.
     */
    override fun isLastAdUnit(): Boolean {
        if (waterfall.isEmpty()) {
            val loadingTimeInSeconds = getLoadingTimeInSeconds(initialLoadStartTime)
            Log.d(getTag(), "onAdFailedToLoad total loading time = $loadingTimeInSeconds seconds")
            return true
        }
        return false
    }

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(this.loadStartTime)
        val totalLoadingTimeInSeconds = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(getTag(), "onAdLoaded from key = $key and loading time of $loadingTimeInSeconds seconds")
        Log.d(getTag(), "onAdLoaded adNetwork = $networkName, total loading time = $totalLoadingTimeInSeconds seconds")

        this.setAdRequestId(adRequestId)
        // Request id is stored before the listener is notified.
        this.interstitialAdsListener.onLoaded(this, null, key, true)
    }

    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(this.loadStartTime)
        Log.d(getTag(), "onAdFailedToLoad from key = $key and loading time of $loadingTimeInSeconds seconds")
        Log.d(getTag(), "onAdFailedToLoad interstitialWaterfall count = ${waterfall.size}")

        this.setAdRequestId(adRequestId)
        // isLast comes from the caller, not from this list.
        interstitialAdsListener.onFailedToLoad(this, error, key, isLast)
    }

    private fun getLoadingTimeInSeconds(startTime: Long): Double {
        val endTime = System.currentTimeMillis()
        val loadingTimeInMillis = endTime - startTime
        // Elapsed millis as fractional seconds; e.g. 1500 ms gives 1.5.
        return loadingTimeInMillis / 1000.0
    }

    companion object {
        private const val TAG = "TTPWaterfallInterstitialAdImpl"
    }
}
