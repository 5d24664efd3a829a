/*
 * Connects an interstitial ad manager to the plugin's event reporting. The manager is created from
 * TTPAdsManager with this object as its callback listener. Each callback it fires (ready, loaded,
 * failed, shown, clicked, closed, revenue) is forwarded to the optional events listener, to
 * adProvider, or to eventTracker. The show overloads store the location and mode on eventTracker
 * before calling manager.show, so callbacks during that show see the same values. Every listener
 * forward uses a null-safe call, so events that arrive before setListener are dropped silently.
 */
package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log

import com.caltavia.ttplugins.adproviders.AdEventParamsBuilder
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.adsmanager.TTPMediationProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider

class InterstitialAdProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl
) : TTPInterstitialsProvider, TTPInterstitialAdListener {
    /**
     * Passing this registers this object as the manager's listener, so every callback override
     * below is driven by this manager instance.
     */
    private val manager: TTPInterstitialManager = serviceMap.getService(TTPAdsManager::class.java)
        .createInterstitialManager(this)
    private val adType = TTPAdType.INTERSTITIALS
    /**
     * eventTracker holds a mutable location and interstitialRvMode: show writes them, and onShown
     * and the show-failure report read them.
     */
    private val eventTracker = AdEventParamsBuilder(serviceMap, adType)

    /**
     * Stays null until setListener is called; callbacks before that reach no listener.
     */
    private var eventsListener: TTPInterstitialEventsListener? = null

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

    /**
     * Revenue is reported twice: once as ILRD params built by eventTracker, and once as a plain
     * Double through onAdRevenueReceived.
     */
    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        eventsListener?.onILRD(eventTracker.buildIlrdParams(ilrdData,ad.adNetwork))
        // The value goes through its string form, so if revenue is a Float like 0.1f the Double is
        // 0.1 rather than the widened 0.10000000149011612.
        onAdRevenueReceived(ilrdData.revenue.toString().toDouble())
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d("AdmobInterstitialsProvider", "onAdRevenueReceived:$revenue")
        eventsListener?.onAdRevenueReceived(revenue)
    }

    override fun onClick(ad: TTPAd) {
        Log.d("AdmobInterstitialsProvider", "onAdClicked")
        eventsListener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d("AdmobInterstitialsProvider", "onAdDismissedFullScreenContent")
        eventsListener?.onAdClosed(ad.adNetwork)
    }

    /**
     * On a failed load, the loaded info always carries the network name. The ready event, with
     * success false, no load time and the error message, is sent only when inforEvent is true.
     */
    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, adNetworkName: String?, inforEvent: Boolean) {
        Log.d("AdmobInterstitialsProvider", "onAdFailedToLoad:$errorMessage")
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, adNetworkName)
        if (inforEvent) {
            adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, errorMessage, null)
        }
    }


    /**
     * This two-argument form delegates to the three-argument overload with no ad unit name.
     */
    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onLoaded(ad: TTPAd, loadTime: Double?, adNetworkName: String?, inforEvent: Boolean) {
        // Here the network name goes into the loaded info only when inforEvent is true, while the
        // ready event always receives it along with the load time.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (inforEvent) adNetworkName else null)
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, loadTime, null, adNetworkName)
    }

    override fun onShowFailed(ad: TTPAd, error: String?, adNetworkName: String?) {
        Log.d("AdmobInterstitialsProvider", "onAdFailedToShowFullScreenContent: $error")
        eventTracker.sendShowFailedEvent(adType, error, adNetworkName)
        eventsListener?.onAdFailedToShow(ad.adNetwork, error)
    }

    override fun onShown(ad: TTPAd) {
        Log.d("AdmobInterstitialsProvider", "onAdShowedFullScreenContent")
        Log.d("TTPInterstitialAd", "onAdShown:location=${eventTracker.location}")
        // The show and impression params built from manager.shownInterstitial are only written to
        // the log here; the listener gets just the network name.
        Log.d("TTPInterstitialAd", "local log - adShow , params - ${eventTracker.buildShowParams(manager.shownInterstitial)}")
        Log.d("TTPInterstitialAd", String.format("local log - %s , params - %s", "custom_ad_impression", eventTracker.buildImpressionParams(manager.shownInterstitial, null)))
        eventsListener?.onAdShown(ad.adNetwork)
    }

    override fun sendAdRequest(reason: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, reason, adRequestId)
    }

    override fun setConfiguration(mode: TTPInterMode) {
        manager.setConfiguration(mode)
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        this.eventsListener = listener
    }

    /**
     * The location is set before manager.show so that callbacks triggered by this show read it.
     * This overload always resets the mode to TTP_INTER_NORMAL, so a mode from an earlier
     * two-argument call does not carry over.
     */
    override fun show(location: String) {
        eventTracker.location = location
        eventTracker.interstitialRvMode = TTPInterstitialRvMode.TTP_INTER_NORMAL
        manager.show()
    }

    override fun startCaching() {
        // manager.startCaching is not called directly; it runs through runWhenAdMobReady with this
        // provider as the first argument.
        TTPMediationProviderImpl.runWhenAdMobReady(this) { manager.startCaching() }
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitName: String?) {
        Log.d("AdmobInterstitialsProvider", "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}")
        eventTracker.sendIlrdEvent(ad, ilrdData, adUnitName)
    }

    /**
     * Same order as show(location), but with a mode chosen by the caller.
     */
    override fun show(location: String, interstitialRvMode: TTPInterstitialRvMode) {
        eventTracker.location = location
        eventTracker.interstitialRvMode = interstitialRvMode
        manager.show()
    }
}
