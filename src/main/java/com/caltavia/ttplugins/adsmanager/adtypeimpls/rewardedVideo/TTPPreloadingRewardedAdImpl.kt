/*
 * Shows rewarded video ads supplied by the Google Mobile Ads preloader for one ad unit key, and
 * forwards load, show, click, close and revenue events to a TTPRewardedAdsListener.
 * startPreloading must run first. It builds a consent-aware request with a buffer size and
 * registers preloadCallbacks, which report each preload result and maintain the adIsReadySent
 * flag. show then takes one ad from the preloader on the main thread, attaches the shared
 * full-screen callback and a paid-event listener, and displays it. Availability is always asked of
 * the preloader rather than kept here, and loadAd(key) is refused.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdPreloader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TTPPreloadingRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private var key: String,
    private var rewardedAdsListener: TTPRewardedAdsListener
) : TTPAdmobBaseAd(serviceMap), TTPAdmobRvPreload {

    companion object {
        private const val TAG = "TTPPreloadingRewardedAdImpl"
    }

    private val preloadCallbacks: PreloadCallbackV2 = object : PreloadCallbackV2() {
        override fun onAdFailedToPreload(preloadId: String, adError: AdError) {
            Log.e(TAG, "onAdFailedToPreload:: $preloadId, ${adError.message}")
            // A failure is reported only when the preloader has no ad left for the key; while a
            // buffered ad remains, the listener is not told, so the ad stays reported as ready.
            if (isLoaded().not()) {
                // Clearing the flag lets the next successful preload report onAdIsReady again.
                adIsReadySent = false
                val loadAdError = adError as LoadAdError
                loadAdError.responseInfo?.apply {
                    updateResponseInfoAndNetworkName(this)
                }
                rewardedAdsListener.onFailedToLoad(this@TTPPreloadingRewardedAdImpl, loadAdError.message, null, true, false)
                rewardedAdsListener.onAdIsNotReady(loadAdError.message, adNetwork)
            }

        }

        override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo?) {
            Log.d(TAG, "onAdPreloaded:: ad successfully preloaded")
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
            updateResponseInfoAndNetworkName(responseInfo)
            // onLoaded fires for every preloaded ad, for example three times to fill a buffer of
            // three, while onAdIsReady below fires only for the first one after start or after a
            // failure.
            rewardedAdsListener.onLoaded(this@TTPPreloadingRewardedAdImpl, loadTime, key, false)
            if (!adIsReadySent) {
                rewardedAdsListener.onAdIsReady(adNetwork)
                adIsReadySent = true
            }
        }

        override fun onAdsExhausted(preloadId: String) {
            Log.e(TAG, "onAdsExhausted:: $preloadId")
        }

    }

    override fun startPreloading(preloadNumOfAds: Int) {
        Log.d(TAG, "startPreloading:: preloadNumOfAds: $preloadNumOfAds")
        val configuration =
            PreloadConfiguration.Builder(key).setBufferSize(preloadNumOfAds)
                .setAdRequest(mRequestHandler.createAdRequestWithExtras(consentData)).build()
        // Preloading is keyed by the ad unit key; isLoaded and pollAd use the same key to reach
        // this buffer.
        RewardedAdPreloader.start(key, configuration, preloadCallbacks)
    }

    // onAdIsReady is reported once, until a preload fails again
    private var adIsReadySent = false

    override fun show(rewardListener: TTPEarnedRewardListener) {
        // Runs on the main dispatcher because a full-screen ad is shown on the UI thread; show
        // returns to its caller before the ad appears.
        CoroutineScope(Dispatchers.Main).launch {
            if (isLoaded().not()) {
                Log.e(TAG, "show:: rewarded ad not available")
            } else {
                // pollAd takes the ad out of the preloader buffer, so each show uses a different
                // ad; a null result falls through to the elvis log.
                val ad = RewardedAdPreloader.pollAd(key)
                ad?.apply {
                    fullScreenContentCallback = this@TTPPreloadingRewardedAdImpl.fullScreenContentCallback
                    // Revenue for this ad goes to ILRD reporting, then the listener's revenue
                    // callback, then the Mintegral postback.
                    onPaidEventListener = OnPaidEventListener {
                        val ilrdData = this@TTPPreloadingRewardedAdImpl.createILRDData(it)
                        ilrdData.adUnitId = key
                        reportOnILRD(ilrdData, key)
                        rewardedAdsListener.onAdRevenuePaid(this@TTPPreloadingRewardedAdImpl, ilrdData)
                        mintegralROASDataPostback(it, this.adUnitId)
                    }
                    TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
                    updateResponseInfoAndNetworkName(this.responseInfo)
                    // The reward callback passes amount and type with the network name read at the
                    // moment the reward arrives.
                    this.show(mAppInfo.activity) { rewardItem: RewardItem ->
                        rewardListener.onUserEarnedReward(rewardItem.amount, rewardItem.type, network)
                    }
                } ?: Log.e(TAG, "show:: interstitial ad not available")

            }
        }

    }

    override fun loadAd(key: String) {
        // Ads here are filled only by startPreloading, so a direct load is rejected with an
        // exception.
        throw UnsupportedOperationException("loadAd(key) is not supported for ${javaClass.simpleName}")
    }

    override fun isLoaded(): Boolean {
        return RewardedAdPreloader.isAdAvailable(key)
    }

    private val fullScreenContentCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdClicked() {
                rewardedAdsListener.onClick(this@TTPPreloadingRewardedAdImpl)
            }

            override fun onAdDismissedFullScreenContent() {
                // Dismissal and show failure both set the cached breadcrumb to false, even if more
                // ads remain buffered.
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                Log.d(TAG, "onAdDismissedFullScreenContent::")
                rewardedAdsListener.onClosed(this@TTPPreloadingRewardedAdImpl)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                Log.e(TAG, "onAdFailedToShowFullScreenContent::")
                rewardedAdsListener.onShowFailed(this@TTPPreloadingRewardedAdImpl, error.message, key)
            }

            override fun onAdImpression() {
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(tag, "adWillPresentFullScreenContent for key = $key")
                rewardedAdsListener.onShown(this@TTPPreloadingRewardedAdImpl)
            }
        }


    private fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, key)
    }

    /**
     * Mirrors adNetwork, which updateResponseInfoAndNetworkName sets from the most recent response
     * info.
     */
    private val network: String
        get() {
            return adNetwork
        }


    /**
     * This class reports no MAX network, ad unit or format, so these getters return null.
     */
    override fun maxNetworkName(): String? {
        return null
    }

    /**
     * Notifies the listener first, then stops every preloader through destroyAll, not only the one
     * for this key.
     */
    override fun disable() {
        rewardedAdsListener.disableAd()
        RewardedAdPreloader.destroyAll()
    }

    override fun maxAdUnitId(): String? {
        return null
    }

    override fun maxAdFormat(): String? {
        return null
    }


}
