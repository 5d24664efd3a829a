/*
 * Loads AdMob rewarded ads through a chain of ad unit keys that subclasses supply, then shows the
 * loaded ad and passes lifecycle, revenue and reward events to the rewarded-ads listener. The
 * suspending loadAd waits until one load succeeds or the last unit fails. After each failure that
 * is not the last, it calls itself again with the next key. configureAd attaches the shared
 * full-screen callback and the paid-event listener, then stores the ad, and isLoaded reports
 * whether one is stored. Dismissing the ad or failing to show it clears the stored ad, so a new
 * load is needed before the next show.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class TTPBaseRewardedAdImpl(serviceMap: TTPServiceManager.ServiceMap, protected val rewardedAdsListener: TTPRewardedAdsListener) : TTPAdmobBaseAd(serviceMap), TTPAdmobRvLoad {
    /**
     * The single loaded ad, where null means there is nothing to show; it is set only in
     * configureAd and cleared in dismissAd.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Replaced on every show call; it receives onShow when the ad appears and onDismiss from
     * dismissAd.
     */
    protected var showingCallback: ShowingCallback? = null

    /**
     * Get the current ad unit key
     */
    abstract val currentAdUnitKey: String

    /**
     * Get the next ad unit key to load
     */
    abstract val nextAdUnitKey: String?

    open fun isLastAdUnit(): Boolean {
        // Because this default returns true, the base loadAd resolves false after the first
        // failure; a subclass must return false for earlier units to get retries.
        return true // Default: can't waterfall
    }

    /**
     * The three max* accessors all return null here, since this path loads through AdMob only.
     */
    override fun maxAdUnitId(): String? {
        return null
    }

    override fun maxNetworkName(): String? {
        return null
    }

    override fun maxAdFormat(): String? {
        return null
    }

    private fun sendAdRequest(key: String, adRequestId: String) {
        rewardedAdsListener.sendAdRequest(key, adRequestId)
    }

    private fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, key)
    }

    open fun reportAdFailedToShow(key: String, error: String) {
        rewardedAdsListener.onShowFailed(this, error, key)
    }

    abstract fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String)

    abstract fun reportAdLoaded(key: String, networkName: String, adRequestId: String)

    /**
     * Both dismissal and show failure clear RV_CACHED and call dismissAd before notifying the
     * listener, so isLoaded is already false when the listener reacts.
     */
    private val fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            dismissAd()
            rewardedAdsListener.onClosed(this@TTPBaseRewardedAdImpl)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            dismissAd()
            reportAdFailedToShow(currentAdUnitKey, error.message)
        }

        override fun onAdShowedFullScreenContent() {
            Log.d(tag, "adWillPresentFullScreenContent for key = $currentAdUnitKey")
            rewardedAdsListener.onShown(this@TTPBaseRewardedAdImpl)

            // The network name comes from updateResponseInfoAndNetworkName, which configureAd
            // called with the loaded ad's response info.
            showingCallback?.onShow(network)
        }

        override fun onAdClicked() {
            rewardedAdsListener.onClick(this@TTPBaseRewardedAdImpl)
        }

        override fun onAdImpression() {
            // Called when an impression is recorded for an ad.
        }
    }

    protected fun configureAd(ad: RewardedAd, key: String) {
        ad.fullScreenContentCallback = fullScreenContentCallback
        // The ILRD data is tagged with the key the ad was loaded from, but it is reported under
        // currentAdUnitKey as read when the paid event fires; the Mintegral postback uses the ad's
        // own unit id.
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            val ilrdData = createILRDData(adValue)
            ilrdData.setAdUnitId(key)
            reportOnILRD(ilrdData, currentAdUnitKey)

            rewardedAdsListener.onAdRevenuePaid(this@TTPBaseRewardedAdImpl, ilrdData)

            val adUnitId: String = ad.adUnitId
            mintegralROASDataPostback(adValue, adUnitId)
        }

        // RV_CACHED goes to true here and back to false on load start, load failure, dismissal or
        // show failure.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
        updateResponseInfoAndNetworkName(ad.responseInfo)
        rewardedAd = ad
    }

    override fun show(rewardListener: TTPEarnedRewardListener, showingCallback: ShowingCallback) {
        this.showingCallback = showingCallback

        // The show runs on the main dispatcher; if rewardedAd is null by then, nothing is shown
        // and no callback fires.
        CoroutineScope(Dispatchers.Main).launch {
            rewardedAd?.show(
                mAppInfo.getActivity()
            ) {
                rewardListener.onUserEarnedReward(it.amount, it.type, network)
            }
        }
    }

    /**
     * The ad is cleared before onDismiss runs, so a callback that checks isLoaded sees false.
     */
    open fun dismissAd() {
        rewardedAd = null
        showingCallback?.onDismiss()
    }

    override fun isLoaded(): Boolean
        = rewardedAd != null

    override fun loadAd(key: String) {
        // Only the suspending overload is supported; callers using a plain key get an exception.
        throw UnsupportedOperationException("loadAd(key) is not supported for ${this::class.java.simpleName}")
    }

    // Loads the next ad unit, moving on to the following one on failure until the last one
    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean {
        // The continuation is resumed once on each path: true on load, false on a null key or a
        // last-unit failure, or the result of a nested retry.
        return suspendCoroutine { continuation ->
            nextAdUnitKey?.let { key ->
                Log.d(tag, "loadAd: key=$key")

                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                // Each attempt gets a fresh UUID, which ties its request, loaded report and
                // failure report together.
                val adRequestId = UUID.randomUUID().toString()
                sendAdRequest(key, adRequestId)

                CoroutineScope(Dispatchers.Main).launch {
                    RewardedAd.load(
                        mAppInfo.getActivity(),
                        key,
                        mRequestHandler.createAdRequestWithExtras(consentData),
                        object : RewardedAdLoadCallback() {
                            override fun onAdFailedToLoad(error: LoadAdError) {
                                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")

                                Log.d(tag, "onAdFailedToLoad: $error")
                                updateResponseInfoAndNetworkName(error.responseInfo)

                                // For example, with three units where isLastAdUnit is true only
                                // for the third, the first two failures recurse and the third
                                // resumes false, so the outer call returns false after three
                                // requests.
                                val lastOne = isLastAdUnit()

                                reportAdFailedToLoad(key, error.message, lastOne, adRequestId)

                                if (lastOne) {
                                    continuation.resume(false)
                                } else {
                                    // The retry starts in a new coroutine because this callback
                                    // cannot suspend; it reads nextAdUnitKey again, so the same
                                    // unit is requested unless that key changes.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        val result = loadAd(callbackAdLoadedSuccessfully)
                                        continuation.resume(result)
                                    }
                                }
                            }

                            override fun onAdLoaded(ad: RewardedAd) {
                                sendAdLoadedBreadcrumb(ad.responseInfo, "REWARDED_VIDEO")
                                // configureAd runs before reportAdLoaded, so the network passed
                                // there reflects this ad's response info.
                                configureAd(ad, key)
                                callbackAdLoadedSuccessfully.invoke()

                                reportAdLoaded(key, network, adRequestId)

                                continuation.resume(true)
                            }
                        }
                    )
                }
            } ?: run {
                // With no key to load, an error code is recorded and the call resolves false
                // without sending a request.
                TTPErrorCenter.sharedInstance().recordErrorCode(
                    TTPErrorCode.Monetization_RV_Load
                )

                continuation.resume(false)
            }
        }
    }

    /**
     * Reads adNetwork, which updateResponseInfoAndNetworkName keeps current on both load success
     * and load failure.
     */
    val network: String
        get() = adNetwork

    override fun disable() {
        rewardedAdsListener.disableAd()
    }
}
