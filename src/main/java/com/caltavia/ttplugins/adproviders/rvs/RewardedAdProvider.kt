/*
 * Connects a rewarded-video manager to the plugin's event reporting, reward delivery and a
 * one-time eCPM user property. At construction it picks MAX or ADMOB from the ads manager's
 * adPlatform. If local storage already holds a first-ad eCPM, it sends that to analytics and marks
 * it as reported. Otherwise the first revenue callback handled by the active mediation branch
 * computes revenue times 1000, stores it under ttpFirstAdECPM and sets the property once. For
 * ADMOB that callback is onAdRevenuePaid, and for MAX it is onAdRevenueReceived. show hands
 * manager.show a callback that relays each earned reward to the current reward listener.
 */
package com.caltavia.ttplugins.adproviders.rvs

import android.util.Log

import com.caltavia.ttplugins.adproviders.AdEventParamsBuilder
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.adsmanager.TTPMediationProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

import kotlin.math.roundToInt

class RewardedAdProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl
) : TTPRewardedAdsProvider, TTPRewardedAdsListener {
    private val manager: TTPRewardedVideoManager = serviceMap.getService(TTPAdsManager::class.java)
        .createRewardedVideoManager(this)
    private val localStorage: TTPLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)
    /**
     * Analytics may be null. Property updates are then skipped, but the eCPM is still stored and
     * flagged as reported.
     */
    private val analytics: Analytics? = serviceMap.getService(Analytics::class.java)
    /**
     * Guards both eCPM branches so that each instance sets the property at most once. Once storage
     * holds a value, later instances start with this flag true.
     */
    private var ecpmReported = false
    private val adType = TTPAdType.REWARDED_ADS
    private val eventTracker = AdEventParamsBuilder(serviceMap, adType)
    private var rewardListener: TTPEarnedRewardListener? = null
    private val mediationType: TTPMediationType
    private var eventsListener: TTPRewardedVideoEventsListener? = null

    init {
        // Any adPlatform other than exactly "max" selects ADMOB.
        mediationType = if (serviceMap.getService(TTPAdsManager::class.java).adPlatform == "max") {
            TTPMediationType.MAX
        } else {
            TTPMediationType.ADMOB
        }
        // -1 marks that no first-ad eCPM has been stored yet
        val firstAdECPM = localStorage.getFloat("ttpFirstAdECPM", -1f)
        // A stored value is rounded for the property; for example, 2.6 becomes "3".
        firstAdECPM.takeIf { it != -1f }?.let {
            Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$it")
            analytics?.setUserProperties(hashMapOf("adECPM" to it.roundToInt().toString()))
            ecpmReported = true
        }
    }

    companion object {
        /**
         * Reads rewardListener when the reward arrives, not when show is called, so a listener set
         * or cleared in between is the one that applies. With a null listener the reward is
         * dropped.
         */
        private fun RewardedAdProvider.notifyReward(rewardAmount: Int, rewardName: String?, adNetwork: String?) {
            rewardListener?.onUserEarnedReward(rewardAmount, rewardName, adNetwork)
        }
    }

    override fun disableAd() {
        eventsListener?.disableAd()
    }

    override fun loaded(): Boolean  = manager.isLoaded()

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        eventsListener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onAdIsReady(adNetworkName: String) {
        eventsListener?.onAdLoaded(adNetworkName)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        eventsListener?.onILRD(eventTracker.buildIlrdParams(ilrdData,ad.adNetwork))
        // Because this calls onAdRevenueReceived, under MAX the eCPM is recorded inside that call,
        // and only the ADMOB case is handled below.
        onAdRevenueReceived(ilrdData.revenue.toString().toDouble())
        if (mediationType == TTPMediationType.ADMOB) {
            val adRevenue = ilrdData.revenue
            if (!ecpmReported) {
                // Worked example: revenue 0.0025 gives ecpm 2.5, which is stored as is and sent as
                // the property "3".
                val ecpm = adRevenue * 1000
                localStorage.setFloat("ttpFirstAdECPM", ecpm)
                ecpmReported = true
                Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$ecpm")
                analytics?.setUserProperties(hashMapOf("adECPM" to ecpm.roundToInt().toString()))
            }
        }
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d("AdmobRewardedAdsProvider", "onAdRevenueReceived:$revenue")
        eventsListener?.onAdRevenueReceived(revenue)
        if (mediationType == TTPMediationType.MAX) {
            // The revenue is narrowed to Float because the eCPM is persisted with setFloat.
            val adRevenue = revenue.toFloat()
            if (!ecpmReported) {
                val ecpm = adRevenue * 1000
                localStorage.setFloat("ttpFirstAdECPM", ecpm)
                ecpmReported = true
                Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$ecpm")
                analytics?.setUserProperties(hashMapOf("adECPM" to ecpm.roundToInt().toString()))
            }
        }
    }

    override fun onClick(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdClicked")
        eventsListener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdDismissedFullScreenContent")
        // Closed, shown and show-failed events carry the location stored by the most recent show.
        eventsListener?.onAdClosed(ad.adNetwork, eventTracker.location)
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, adNetworkName: String?, inforEvent: Boolean, makeEcpmEmpty: Boolean) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToLoad:$errorMessage")
        // Unlike onLoaded, the network name goes into the loaded info only when makeEcpmEmpty is
        // true. The failed ready event is sent only when inforEvent is true.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (makeEcpmEmpty) adNetworkName else null)
        if (inforEvent) {
            adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, errorMessage, null)
        }
    }


    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onLoaded(ad: TTPAd, loadTime: Double?, adNetworkName: String?, inforEvent: Boolean) {
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (inforEvent) adNetworkName else null)
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, loadTime, null, adNetworkName)
    }

    override fun onShowFailed(ad: TTPAd, error: String?, adNetworkName: String?) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToShowFullScreenContent: $error")
        eventTracker.sendShowFailedEvent(adType, error, adNetworkName)
        eventsListener?.onAdFailedToShow(ad.adNetwork, error, eventTracker.location)
    }

    override fun onShown(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdShowedFullScreenContent")
        Log.d("TTPRewardedVideoAd", "onAdShown:location=${eventTracker.location}")
        Log.d("TTPRewardedVideoAd", "local log - adShow , params - ${eventTracker.buildShowParams(manager.shownRewardedAd)}")
        Log.d("TTPRewardedVideoAd", String.format("local log - %s , params - %s", "custom_ad_impression", eventTracker.buildImpressionParams(manager.shownRewardedAd, null)))
        eventsListener?.onAdShown(ad.adNetwork, eventTracker.location)
    }

    override fun sendAdRequest(reason: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, reason, adRequestId)
    }

    override fun setConfiguration(mode: TTPRvMode) {
        manager.setConfiguration(mode)
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        this.eventsListener = listener
    }

    override fun setRewardListener(rewardListener: TTPEarnedRewardListener?) {
        this.rewardListener = rewardListener
    }

    override fun show(location: String) {
        eventTracker.location = location
        // Clears the mode so no interstitial mode value is left on eventTracker for a rewarded
        // show.
        eventTracker.interstitialRvMode = null
        // The manager invokes this lambda with each earned reward, and it is forwarded through
        // notifyReward.
        manager.show { rewardAmount, rewardName, adNetwork ->
            notifyReward(rewardAmount, rewardName, adNetwork)
        }
    }

    override fun startCaching() {
        // Caching is started through runWhenAdMobReady, as in the interstitial provider.
        TTPMediationProviderImpl.runWhenAdMobReady(this) { manager.startCaching() }
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitName: String?) {
        Log.d("AdmobRewardedAdsProvider", "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}")
        eventTracker.sendIlrdEvent(ad, ilrdData, adUnitName)
    }
}
