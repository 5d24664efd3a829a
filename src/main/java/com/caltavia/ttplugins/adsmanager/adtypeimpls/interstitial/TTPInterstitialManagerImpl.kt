/*
 * Loads and holds interstitial ads for showing, driven by the TTPInterMode set in
 * setConfiguration. startCaching opens the gate, and cacheNextAd then does one of two things: it
 * creates a single preloader, or it launches a main-thread coroutine that loads a single or
 * waterfall ad into the queue. A failed load retries through a Timer with exponential backoff.
 * show takes the ad from the queue and caches the next one on show or on dismiss. disable bumps a
 * counter so that loads already running are ignored, and clears the timer, the queue and the shown
 * ad.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps at most one cached interstitial, or one preloader in PreloadCaching mode. A new load starts
 * only while the queue is empty and no load is running.
 */
class TTPInterstitialManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val interstitialAdsListener: TTPInterstitialAdListener
): TTPInterstitialManager {

    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
        /**
         * Networks whose show may start the next load right away instead of waiting for dismissal,
         * and only when popupMgr also opts in.
         */
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob",
            "admob-applovin",
            "admob-mintegral",
            "admob-facebook",
            "admob-unityads",
            "admob-vungle"
        )
    }
    private var interMode: TTPInterMode = TTPInterMode.Disabled
    private var cachingTimer: Timer? = null
    /**
     * Consecutive failed loads; drives the backoff delay and is reset on success and by disable().
     */
    private var cachingRetryAttempt = 0
    /**
     * Set only by startCaching(); until then cacheNextAd() returns at once.
     */
    private var readyToCache = false
    private var popupMgr: PopupMgr? = serviceMap.getService(PopupMgr::class.java)
    private var showingInterstitialAd :  TTPAdmobInterstitialBase? = null
    /**
     * True from a coroutine's launch until its load finishes, so a second load cannot start
     * meanwhile.
     */
    private var isCachingInProgress = false
    // Counts disable() calls; a load started before the latest one neither queues its ad nor
    // touches the caching state.
    private var disableCount = 0
    private val interstitialQueue = ConcurrentLinkedQueue<TTPAdmobInterstitialBase>()

    override fun setConfiguration(mode: TTPInterMode) {
        // Preventing changes in configurations after preloading was started
        if (interMode is TTPInterMode.PreloadCaching && mode !is TTPInterMode.Disabled) {
            Log.d(TAG, "configuration was changed from preloading to something else, NOT SUPPORTED will use the previous preload configuration")
        } else {
            interMode = mode
        }
        // Switching to Disabled also tears down the timer, the queue and the shown ad.
        if (disabled) {
            disable()
        }
    }

    private val disabled: Boolean
        get() = interMode is TTPInterMode.Disabled

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        // Stays off while the mode is Disabled.
        if (disabled) {
            return
        }
        readyToCache = true
        cacheNextAd()
    }

    @Synchronized
    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")

        if (!readyToCache) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }
        if (interstitialQueue.isNotEmpty()) {
            Log.d(TAG, "cacheNextAd: queue full")
            return
        }
        if (isCachingInProgress) {
            Log.d(TAG, "cacheNextAd: caching already in progress")
            return
        }

        // A preloader never leaves the queue, so only one is ever created; it loads on its own.
        val mode = interMode
        if (mode is TTPInterMode.PreloadCaching) {
            val preloadingAd = TTPPreloadingInterstitialAdImpl(serviceMap, mode.key, interstitialAdsListener)
            preloadingAd.startPreloading(mode.numOfAds)
            interstitialQueue.offer(preloadingAd)
            return
        }

        isCachingInProgress = true
        // Snapshot of disableCount; e.g. round 2 and a disable() during loading makes it 3, so the
        // loaded ad is dropped and the flags are left alone.
        val round = disableCount

        CoroutineScope(Dispatchers.Main).launch {
            val interstitialAd: TTPBaseInterstitialAdImpl
            if (mode is TTPInterMode.SingleCaching) {
                interstitialAd = TTPInterstitialAdImpl(serviceMap, mode.key, interstitialAdsListener)
            } else {
                // toMutableList gives the waterfall its own list to consume, leaving the mode's
                // array intact for later loads.
                interstitialAd = TTPWaterfallInterstitialAdImpl(serviceMap, (mode as TTPInterMode.Waterfall).waterfallArray.toMutableList(), interstitialAdsListener)
            }

            val result = try {
                // The callback offers the ad only if no disable() happened since launch.
                interstitialAd.loadAd {
                    if (round == disableCount) interstitialQueue.offer(interstitialAd)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "cacheNextAd: loadAd failed with exception", t)
                // A stale load leaves the flags untouched, since disable() has already reset them.
                if (round != disableCount) return@launch
                isCachingInProgress = false
                Log.d(TAG, "startCaching: caching failed")
                cacheNextAdWithDelay()
                return@launch
            }

            if (round != disableCount) return@launch
            isCachingInProgress = false
            // False means no ad; retry after a backoff.
            if (result) {
                Log.d(TAG, "startCaching: caching succeeded")
                cachingRetryAttempt = 0
            } else {
                Log.d(TAG, "startCaching: caching failed")
                cacheNextAdWithDelay()
            }
        }
    }

    // Exponential backoff: 2^attempt seconds, capped at 2^5
    private fun cacheNextAdWithDelay() {
        // Attempts 1 to 5 wait 2, 4, 8, 16 and 32 s; every later attempt stays at 32 s.
        cachingRetryAttempt++
        val retryDelaySeconds = 2.0.pow(min(5, cachingRetryAttempt)).toLong()
        Log.d(TAG, "cacheNextAdWithDelay: retry=$cachingRetryAttempt, delay=${retryDelaySeconds}s")

        // Keeps at most one pending retry.
        cancelCachingTimer()
        cachingTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the timer thread; skipped if disabled while waiting.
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
            // purge drops cancelled tasks from the timer's queue.
            purge()
            cachingTimer = null
        }
    }

    override fun isLoaded(): Boolean {
        val interstitial = interstitialQueue.peek()
        // peek leaves the ad queued; only show() removes it.
        return interstitial != null && interstitial.isLoaded()
    }

    override fun getShownInterstitial(): TTPAd? {
        return showingInterstitialAd
    }

    override fun show() {
        val interstitial = interstitialQueue.peek()
        if (interstitial == null) {
            Log.d(TAG, "show: no Interstitial to show")
            return
        }

        // Set before showing so getShownInterstitial() returns it; cleared on dismiss or disable.
        showingInterstitialAd = interstitial

        // A preloader stays in the queue and shows from its buffer.
        if (interstitial is TTPAdmobInterstitialPreload) {
            interstitial.show()
            return
        }
        // Emptying the queue lets the next cacheNextAd() pass its queue check.
        interstitialQueue.poll()
        (interstitial as TTPAdmobInterstitialLoad).show(object : ShowingCallback {
            override fun onShow(adNetwork: String) {
                // Otherwise the next load waits for onDismiss.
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
        // If a load started on show already filled the queue, nothing happens; if it is still
        // running, cacheNextAd() returns on its flag.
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
        interMode = TTPInterMode.Disabled
        // Makes every load started earlier see round != disableCount.
        disableCount++
        cancelCachingTimer()
        isCachingInProgress = false

        // Each queued ad is disabled before the queue drops it.
        interstitialQueue.forEach { it.disable() }
        interstitialQueue.clear()

        showingInterstitialAd?.disable()
        showingInterstitialAd = null

        cachingRetryAttempt = 0
    }
}
