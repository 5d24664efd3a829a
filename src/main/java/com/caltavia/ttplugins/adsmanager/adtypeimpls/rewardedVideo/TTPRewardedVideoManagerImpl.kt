/*
 * Keeps a queue of rewarded ads filled according to the configured TTPRvMode and hands the head of
 * that queue out for showing. setConfiguration picks the mode and, on Disabled, tears everything
 * down. startCaching then either creates one preloading ad or launches a coroutine that builds a
 * waterfall or single-key ad and suspends in its loadAd. A successful load queues the ad through a
 * callback, while a failure schedules another startCaching on a Timer with a growing delay.
 * Showing a loaded ad removes it from the queue and triggers the next cache from onShow or
 * onDismiss, and disableCount lets in-flight loads detect a later disable.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TTPRewardedVideoManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap, private val rewardedAdsListener: TTPRewardedAdsListener) : TTPRewardedVideoManager {

    /**
     * Starts Disabled, so nothing caches until setConfiguration supplies another mode.
     */
    private var rvMode: TTPRvMode = TTPRvMode.Disabled("")
    /**
     * Set before a load coroutine launches and cleared when it finishes, so repeated startCaching
     * calls don't start parallel loads.
     */
    private var isCachingInProgress = false
    // Counts disables; a load started before the latest one neither queues its ad nor touches the
    // caching state.
    private var disableCount = 0
    /**
     * Only startCaching sets this and nothing in this class clears it; cacheNextAd does nothing
     * until it is true.
     */
    private var readyToCache = false
    private var cachingTimer: Timer? = null
    /**
     * Number of consecutive failed loads; drives the backoff in cacheNextAdWithDelay and is reset
     * on success or disable.
     */
    private var cachingRetryAttempt = 0
    /**
     * The head of the queue is what isLoaded checks and what show hands out; startCaching adds
     * nothing while the queue is non-empty.
     */
    private var rewardedAdQueue = ConcurrentLinkedQueue<TTPAdmobRvBase>()
    /**
     * The ad handed out by the last show, cleared when a loaded ad is dismissed or on disable.
     */
    private var showingRewardedAd: TTPAdmobRvBase? = null


    companion object {
        private const val TAG = "TTPRewardedVideoManagerImpl"
        /**
         * Networks reported in onShow for which caching of the next ad starts right away instead
         * of waiting for dismiss.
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


    @Synchronized
    override fun setConfiguration(mode: TTPRvMode) {
        // Preventing changes in configurations after preloading was started
        if (rvMode is TTPRvMode.PreloadCaching && mode !is TTPRvMode.Disabled) {
            Log.d(TAG, "configuration was changed from preloading to something else, NOT SUPPORTED will use the previous preload configuration with key = ${(rvMode as TTPRvMode.PreloadCaching).key} and num of ads = ${(rvMode as TTPRvMode.PreloadCaching).numOfAds}")

        } else {
            rvMode = mode
        }

        // Disabling runs whatever the previous mode, since a Disabled mode always replaces
        // PreloadCaching above.
        if (isDisabled()) {
            Log.d(TAG, "disable: ")
            // Bumping the counter also stops any load still in flight from scheduling a retry.
            disableCount++
            cancelCachingTimer()
            isCachingInProgress = false

            // Queued ads and the one being shown are disabled as well as dropped.
            rewardedAdQueue.forEach {
                it.disable()
            }
            rewardedAdQueue.clear()

            showingRewardedAd?.disable()
            showingRewardedAd = null

            cachingRetryAttempt = 0
        }
    }

    @Synchronized
    override fun startCaching() {
        Log.d(TAG, "startCaching: ")

        // A queued ad, loaded or still preloading, means nothing more is cached until show removes
        // it.
        if (rewardedAdQueue.isNotEmpty()) {
            Log.d(TAG, "cacheNextAd: queue full")
            return
        }

        if (isCachingInProgress) {
            Log.d(TAG, "cacheNextAd: caching already in progress")
            return
        }

        // Preload mode creates its single preloading ad synchronously and never goes through
        // cacheNextAd or its retry timer.
        if (rvMode is TTPRvMode.PreloadCaching) {
            startPreloadingAds((rvMode as TTPRvMode.PreloadCaching).numOfAds)
            return
        }

        readyToCache = true
        cacheNextAd()
    }

    /**
     * Creates one [TTPPreloadingRewardedAdImpl], starts it preloading
     * [preloadNum] ads and puts it in the queue.
     */
    private fun startPreloadingAds(preloadNum: Int) {
        Log.d(TAG, "cacheAd:startPreloadingAds:: key = ${rvMode.key} and preloadNumOfAds = $preloadNum")

        val preloadingRewardedAdImpl = TTPPreloadingRewardedAdImpl(serviceMap ,(rvMode as TTPRvMode.PreloadCaching).key, rewardedAdsListener)
        preloadingRewardedAdImpl.startPreloading(preloadNum)
        rewardedAdQueue.offer(preloadingRewardedAdImpl)
    }

    /**
     * Launches one load attempt on the main dispatcher for the Waterfall or SingleCaching mode and
     * arranges a retry on failure; rvMode is read inside the coroutine, so the ad type follows the
     * mode at the time it runs.
     */
    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")

        if (!readyToCache) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }

        // Set before launch so a startCaching arriving before the coroutine runs already sees a
        // load in progress.
        isCachingInProgress = true
        // Snapshot of disableCount, compared after the suspending load to tell whether a disable
        // happened meanwhile.
        val round = disableCount
        CoroutineScope(Dispatchers.Main).launch {
            val rewardedAdToCache = when (rvMode) {
                is TTPRvMode.Waterfall -> {
                    // A copy of the list is passed because the waterfall ad removes keys from it
                    // as it takes them.
                    TTPWaterfallRewardedAdImpl(serviceMap, ArrayList((rvMode as TTPRvMode.Waterfall).waterfallArray), rewardedAdsListener)
                }

                is TTPRvMode.SingleCaching -> {
                    TTPRewardedAdImpl(serviceMap, (rvMode as TTPRvMode.SingleCaching).key, rewardedAdsListener)
                }

                else -> {
                    Log.d(
                        TAG,
                        "rvMode = $rvMode, this scenario should never happen"
                    ); null
                }
            }

            // With no ad to cache, this counts as a failed attempt and is retried later
            val isAdLoadedSuccessfully = if (rewardedAdToCache == null) {
                isCachingInProgress = false
                false
            } else {
                try {
                    // loadAd suspends until the attempt ends and its Boolean is the success flag;
                    // the callback queues the ad only if no disable happened since launch.
                    rewardedAdToCache.loadAd { if (round == disableCount) rewardedAdQueue.offer(rewardedAdToCache) }
                } catch (throwable: Throwable) {
                    Log.w(TAG, "cacheNextAd: loadAd failed with exception", throwable)
                    // An exception is treated like a failed load, so it also leads to a delayed
                    // retry.
                    false
                } finally {
                    // After a disable, setConfiguration has already reset the flag and a newer
                    // load may have set it again, so a stale attempt leaves it alone.
                    if (round == disableCount) isCachingInProgress = false
                }
            }
            // A stale attempt neither resets the retry count nor schedules a retry.
            if (round != disableCount) return@launch

            if (isAdLoadedSuccessfully) {
                Log.d(TAG, "startCaching: caching succeeded")
                cachingRetryAttempt = 0
            } else {
                Log.d(TAG, "startCaching: caching failed")
                cacheNextAdWithDelay()
            }
        }
    }

    private fun cacheNextAdWithDelay() {
        // The delay doubles with each consecutive failure and caps at 2^5, so attempts 1 to 6 wait
        // 2, 4, 8, 16, 32 and 32 seconds.
        val delaySeconds = 2.0.pow(minOf(5, ++cachingRetryAttempt)).toLong()
        Log.d(TAG, "cacheNextAdWithDelay: retry=$cachingRetryAttempt, delay=${delaySeconds}s")
        // The previous timer is cancelled first, so only one retry is pending at a time.
        cancelCachingTimer()
        cachingTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer thread; startCaching is synchronized and still returns
                    // early if an ad was queued meanwhile.
                    if (!isDisabled()) {
                        startCaching()
                    }
                }
            }, delaySeconds * 1000)
        }
    }

    private fun cancelCachingTimer() {
        cachingTimer?.cancel()
        cachingTimer?.purge()
        cachingTimer = null
    }


    override fun isLoaded(): Boolean {
        // Only the head is checked, so a queued ad that is not yet loaded makes this false.
        val rewardedAd = rewardedAdQueue.peek()
        return rewardedAd != null && rewardedAd.isLoaded()
    }


    override fun getShownRewardedAd(): TTPAd? {
        return showingRewardedAd
    }

    override fun show(listener: TTPEarnedRewardListener) {
        val rewardedAdToShow = rewardedAdQueue.peek()
        if (rewardedAdToShow == null) {
            Log.d(TAG, "show: no RV to show")
            return
        }
        showingRewardedAd = rewardedAdToShow

        when (rewardedAdToShow) {
            // A loaded ad is shown once, so it's removed from the queue when it's shown.
            // A preloading ad stays in the queue.
            is TTPAdmobRvLoad -> {
                rewardedAdQueue.poll()
                rewardedAdToShow.show(listener, object : ShowingCallback {
                    override fun onShow(adNetwork: String) {
                        // The queue is empty now that the ad was polled, so startCaching gets past
                        // its first check and the next ad loads while this one is on screen.
                        if (isNetworkAllowedForCacheOnShow(adNetwork)) {
                            if (!isDisabled()) {
                                startCaching()
                            }
                        }
                    }

                    override fun onDismiss() {
                        handleDismissAd()
                    }
                })
            }

            is TTPAdmobRvPreload -> rewardedAdToShow.show(listener)
        }
    }

    /**
     * Starts caching after a dismiss only when no ad is queued, which covers networks outside the
     * allowed list; startCaching's own checks skip the call if a load is already running.
     */
    private fun handleDismissAd() {
        showingRewardedAd = null

        if(rewardedAdQueue.peek() == null){
            if (!isDisabled()) {
                startCaching()
            }
        }
    }

    private fun isDisabled(): Boolean {
        return rvMode is TTPRvMode.Disabled
    }

    private fun isNetworkAllowedForCacheOnShow(adNetwork: String): Boolean {
        return ALLOWED_CACHE_NETWORKS.contains(adNetwork)
    }

}
