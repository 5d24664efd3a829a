package com.privotec.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps at most one cached interstitial. A new load starts only while the queue is empty and no
 * load is running.
 */
class TTPInterstitialManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val interstitialAdsListener: TTPInterstitialAdListener
): TTPInterstitialManager {

    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob",
            "admob-applovin",
            "admob-mintegral",
            "admob-facebook",
            "admob-unityads",
            "admob-vungle"
        )
    }
    private var waterfall : List<String> = mutableListOf()
    private var cachingTimer: Timer? = null
    private var cachingRetryAttempt = 0
    private var disabled = false
    private var readyToCache = false
    private var popupMgr: PopupMgr? = serviceMap.getService(PopupMgr::class.java)
    private var showingInterstitialAd :  TTPBaseInterstitialAdImpl? = null
    private var isCachingInProgress = false
    private val interstitialQueue = ConcurrentLinkedQueue<TTPBaseInterstitialAdImpl>()

    override var key: String = ""
        set(value) {
            Log.d(TAG, "setKey: key=${value}")
            field = value
        }

    override fun setWaterfall(waterfall: List<String>) {
        this.waterfall = waterfall
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        readyToCache = true
        disabled = false
        cacheNextAd()
    }

    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")

        if (!readyToCache) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }
        // The queue never holds more than one ad, because caching stops while it holds one.
        if (interstitialQueue.isNotEmpty()) {
            Log.d(TAG, "cacheNextAd: queue full")
            return
        }
        if (isCachingInProgress) {
            Log.d(TAG, "cacheNextAd: caching already in progress")
            return
        }

        // This is set before the coroutine launches, so a second call made before the load begins
        // returns at the check above.
        isCachingInProgress = true

        CoroutineScope(Dispatchers.Main).launch {
            val interstitialAd: TTPBaseInterstitialAdImpl
            if (waterfall.isEmpty()) {
                interstitialAd = TTPInterstitialAdImpl(serviceMap, this@TTPInterstitialManagerImpl.key, interstitialAdsListener)
            } else {
                // Passes a copy because the waterfall ad removes keys as it tries them, and the
                // next caching round needs the full list again.
                interstitialAd = TTPWaterfallInterstitialAdImpl(serviceMap, waterfall.toMutableList(), interstitialAdsListener)
            }

            val result = try {
                interstitialAd.loadAd {
                    // An ad is queued only from this success callback, so a failed load never
                    // reaches the queue.
                    interstitialQueue.offer(interstitialAd)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "cacheNextAd: loadAd failed with exception", t)
                isCachingInProgress = false
                Log.d(TAG, "startCaching: caching failed")
                cacheNextAdWithDelay()
                return@launch
            }

            isCachingInProgress = false
            if (result) {
                Log.d(TAG, "startCaching: caching succeeded")
                // Resets the backoff so the next failure waits 2 s again.
                cachingRetryAttempt = 0
            } else {
                Log.d(TAG, "startCaching: caching failed")
                cacheNextAdWithDelay()
            }
        }
    }

    // Exponential backoff: 2^attempt seconds, capped at 2^5
    private fun cacheNextAdWithDelay() {
        // Successive failures wait 2, 4, 8, 16, 32, 32… seconds.
        cachingRetryAttempt++
        val retryDelaySeconds = 2.0.pow(min(5, cachingRetryAttempt)).toLong()
        Log.d(TAG, "cacheNextAdWithDelay: retry=$cachingRetryAttempt, delay=${retryDelaySeconds}s")

        // Only one retry timer is pending at a time.
        cancelCachingTimer()
        cachingTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Drops retries that were scheduled before disable().
                    if (!disabled) {
                        cacheNextAd()
                    }
                }
            }, retryDelaySeconds * 1000)
        }
    }

    private fun cancelCachingTimer() {
        cachingTimer?.apply {
            cancel()
            purge()
            cachingTimer = null
        }
    }

    override fun isLoaded(): Boolean {
        val interstitial = interstitialQueue.peek()
        return interstitial != null && interstitial.isLoaded()
    }

    override fun getShownInterstitial(): TTPAd? {
        return showingInterstitialAd
    }

    override fun show() {
        // Removing the ad empties the queue, so caching can start again.
        val interstitial = interstitialQueue.poll()
        if (interstitial == null) {
            Log.d(TAG, "show: no Interstitial to show")
            return
        }

        showingInterstitialAd = interstitial

        interstitial.show(object : ShowingCallback {
            override fun onShow(adNetwork: String) {
                // Caching starts at show time only if the popup manager allows it and the network
                // is listed. Otherwise it waits until dismiss.
                if (cacheAdsOnShow(adNetwork) && !disabled) {
                    cacheNextAd()
                }
            }

            override fun onDismiss() {
                this@TTPInterstitialManagerImpl.handleDismissAd()
            }
        })
    }

    private fun handleDismissAd() {
        showingInterstitialAd = null
        // Skipped when caching at show time already queued an ad.
        if (interstitialQueue.peek() == null && !disabled) {
            cacheNextAd()
        }
    }

    private fun cacheAdsOnShow(adNetwork: String): Boolean {
        return popupMgr?.cacheAdsOnShow() == true && isNetworkAllowedForCacheOnShow(adNetwork)
    }

    private fun isNetworkAllowedForCacheOnShow(adNetwork: String): Boolean {
        return ALLOWED_CACHE_NETWORKS.contains(adNetwork)
    }

    override fun disable() {
        Log.d(TAG, "disable: ")
        disabled = true
        cancelCachingTimer()
        isCachingInProgress = false

        interstitialQueue.forEach { it.disable() }
        interstitialQueue.clear()

        showingInterstitialAd?.disable()
        showingInterstitialAd = null

        // Resets the backoff so a later startCaching() retries from 2 s.
        cachingRetryAttempt = 0
    }
}
