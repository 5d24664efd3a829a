/*
 * Serves the three ad-format providers to the rest of the program. Each provider is built on first
 * use and given this object. Construction starts the mediation, and the mediation's onInit
 * callback sets the flag and notifies queued listeners once each. The remaining methods log
 * format-level analytics events as type 2.
 */
package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.adproviders.banners.AdmobBannersProvider
import com.caltavia.ttplugins.adproviders.interstitials.InterstitialAdProvider
import com.caltavia.ttplugins.adproviders.rvs.RewardedAdProvider
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * The ad formats' providers, one each, made on first use (they need the TTPAdsManager service).
 * Starts the mediation once, on creation, and tells the registered listeners when it is up. Sends
 * the request, loaded-info and ready events of every format.
 */
class TTPAdProviderImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    mediationProvider: TTPMediationProvider
) : TTPAdProvider, TTPMediationProvider.TTPMediationProviderListener {
    /**
     * Kotlin's lazy is synchronized by default, so each format gets exactly one provider even when
     * first asked from several threads.
     */
    private val banners by lazy { AdmobBannersProvider(serviceMap, this) }
    private val interstitials by lazy { InterstitialAdProvider(serviceMap, this) }
    private val rewardedAds by lazy { RewardedAdProvider(serviceMap, this) }
    /**
     * Iteration in onInit walks a snapshot, so removing listeners inside the loop is allowed.
     */
    private val mediationListeners = CopyOnWriteArrayList<TTPMediationListener>()
    /**
     * Volatile so that isMediationInitiated, read from another thread, sees onInit's write.
     */
    @Volatile
    private var mediationInitiated = false

    private val analytics: Analytics?
        get() = serviceMap.getService(Analytics::class.java)

    init {
        // The init block comes after the field initializers, so a provider that calls onInit
        // synchronously already finds the list and the flag in place.
        mediationProvider.initializeMediation(this)
    }

    override fun getBannersAdProvider(): TTPBannersAdProvider = banners

    override fun getInterstitialsProvider(): TTPInterstitialsProvider = interstitials

    override fun getRewardedAdsProvider(): TTPRewardedAdsProvider = rewardedAds

    override fun isMediationInitiated(): Boolean = mediationInitiated

    /** A listener registered after the mediation is up is told at once. */
    override fun register(listener: TTPMediationListener) {
        // The listener is added before the flag is read. A listener registered while onInit's loop
        // is running is therefore not missed.
        mediationListeners.add(listener)
        if (mediationInitiated) {
            mediationListeners.remove(listener)
            listener.onMediationInit()
        }
    }

    override fun onInit(initialized: Boolean) {
        // A false result clears the flag and keeps the listeners queued for a later successful
        // call.
        mediationInitiated = initialized
        if (initialized) {
            for (listener in mediationListeners) {
                // Each listener is removed as it is told, so one registration is notified once.
                mediationListeners.remove(listener)
                listener.onMediationInit()
            }
        }
    }

    fun sendAdReadyEvent(isReady: Boolean, adNetwork: String?, adType: TTPAdType, ad: TTPAd, loadTime: Double?,
                         errorMessage: String? = null, adNetworkName: String? = null) {
        // The adProvider falls back to "NA". adRequestId, loadTime, error and adNetworkName are
        // left out when null.
        val params = JSONObject()
            .put("isReady", isReady)
            .put("adProvider", adNetwork ?: "NA")
            .put("adType", adType.name)
            .putOpt("adRequestId", ad.adRequestId)
            .putOpt("loadTime", loadTime)
            .putOpt("error", errorMessage)
            .putOpt("adNetworkName", adNetworkName)
        analytics?.logEvent(2L, "adReady", params, false)
    }

    fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: JSONObject?, adNetworkName: String?) {
        val params = JSONObject()
            .put("adType", adType.name)
            .putOpt("responseInfo", adapterResponseInfo)
            .putOpt("adNetworkName", adNetworkName)
        analytics?.logEvent(2L, "adLoadedInfo", params, false)
    }

    /** reason is the ad unit asked for, when there is one. */
    fun sendAdRequestEvent(adType: TTPAdType, reason: String?, adRequestId: String) {
        val params = JSONObject()
            .put("adType", adType.name)
            .putOpt("reason", reason)
            .put("adRequestId", adRequestId)
        // This is logged under type 2, like the ready and loaded-info events.
        analytics?.logEvent(2L, "adRequest", params, false)
    }
}
