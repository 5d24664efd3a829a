/*
 * Runs rewarded video ads. It configures the provider from local or remote config and starts
 * caching once mediation is up. It decides whether an ad is ready and which ad to show, and turns
 * provider callbacks into ready, shown, failed and closed events for the Unity-side listener. The
 * popup manager can veto a show and is told to pause and resume popups around each ad. Once an
 * interstitial service is attached, an RvBackfillReadiness object holds both services and their
 * last revenues, and show() may pick the interstitial instead. Per-instance flags and the last
 * revenue data are reset after each close.
 */
package com.caltavia.ttplugins.rewardedads

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.clikinfo.ClikOffer
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PopupNotifier
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.RewardedAds
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.rewardedads.unity.UnityRewardedAdsListener

import java.util.concurrent.ScheduledThreadPoolExecutor

import org.json.JSONException
import org.json.JSONObject

/**
 * One object implements the provider, reward, mediation and backfill listener interfaces, so every
 * callback lands here and shares the same showing, rewarded and ilrdData state.
 */
internal class TTPRewardedAdsServiceImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?): RewardedAds, TTPService, RemoteConfig.Listener, RewardedAdsExternalListener, TTPMediationListener, TTPRewardedVideoEventsListener, TTPEarnedRewardListener, TTPInterBackfillAdListener {

    private val adProvider: TTPAdProvider = serviceMap.getService(TTPAdProvider::class.java)
    private val rewardedAdsProvider: TTPRewardedAdsProvider = adProvider.rewardedAdsProvider
    /**
     * Health manager, offer service, popup notifier and popup manager may be absent and are only
     * used through safe calls.
     */
    private val healthManager = serviceMap.getService(TTPIHealthEventsManager::class.java)
    private val clikInfoOfferService = serviceMap.getService(ClikOffer::class.java)
    /**
     * The parsed mode drives everything: any mode other than Disabled makes isEnabled() true, and
     * the same object supplies the key and waterfall reported to the health manager.
     */
    private val rvParser: RewardedAdsConfig = RewardedAdsConfig(serviceMap)
    /**
     * Set only by onUserEarnedReward, cleared when an ad opens and after each close, and sent as
     * shouldReward by dismissAds.
     */
    private var rewarded: Boolean = false
    /**
     * True from onAdShown until dismissAds, and returned by isViewVisible.
     */
    private var showing: Boolean = false
    /**
     * Revenue data from the last onILRD, merged into the next close result and then cleared.
     */
    private var ilrdData: JSONObject? = null
    private val popupNotifier = serviceMap.getService(PopupNotifier::class.java)
    private val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * When null, popupMgrReady() treats the popup manager as allowing every show.
     */
    private var popupMgr: PopupMgr? = serviceMap.getService(PopupMgr::class.java)
    private val externalListener: RewardedAdsExternalListener
    /**
     * Stays null until setInterstitialService gets a non-null service; while null, readiness and
     * show use only the rewarded provider.
     */
    private var interRVBackfillManager: RvBackfillReadiness? = null

    init {
        Log.d(TAG, "Rewarded Ads start.")

        // Listeners are registered before any caching, so the first load result reaches this
        // object.
        rewardedAdsProvider.setListener(this)
        rewardedAdsProvider.setRewardListener(this)
        healthManager?.setRvKey(rvParser.adMobKey)
        healthManager?.setRVWaterfall(rvParser.waterfall)
        // Throws if no Unity messenger is registered, so the service cannot be built without one.
        val messenger = serviceMap.getService(TTPUnityMessenger::class.java)!!
        externalListener = UnityRewardedAdsListener(messenger)

        val remoteConfig = serviceMap.getService(RemoteConfig::class.java)
        // With remote config enabled, configuration and caching wait for onRemoteConfigReady;
        // otherwise the local config is applied now, and only when its mode is not Disabled.
        if (remoteConfig != null && remoteConfig.isEnabled) {
            remoteConfig.addListener(this)
        } else {
            if (isEnabled()) {
                val config = this.rvParser.mode
                rewardedAdsProvider.setConfiguration(config)
                startCaching()
            }
        }
    }

    /**
     * Opening a new ad clears the reward flag and the stored RV revenue, so a max-value comparison
     * has no RV figure until onAdRevenueReceived reports a new one.
     */
    override fun onAdShown(adNetwork: String, location: String) {
        showing = true
        rewarded = false
        interRVBackfillManager?.rvRevenue = null
        Log.d(TAG, "onRewardedVideoAdOpened:")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedAdsServiceImpl:onRewardedVideoAdOpened:adNetwork=$adNetwork")

        adShown(adNetwork, location)
        externalListener.adShown(adNetwork, location)
        // The shown ad is used up, so the listener is told nothing is ready until the next load.
        adIsNotReady()
        popupMgr?.onDidShow(TTPsourceType.TTP_RV)
        clikInfoOfferService?.trackAdWatched(TTPAdType.REWARDED_ADS)
    }

    override fun onAdLoaded(adNetwork: String) {
        Log.d(TAG, ": onRewardedVideoAdLoaded:adNetwork=$adNetwork")
        TTPBreadCrumbs.writeBreadCrumb("adCached: RV")
        // Load success and load failure both recompute readiness, because with backfill an
        // interstitial may still be ready after an RV load fails.
        internalAdIsReady()
    }

    override fun onAdFailedToLoad(error: String, adNetwork: String) {
        Log.d(TAG, "onRewardedVideoAdFailedToLoad code: $error")
        TTPBreadCrumbs.writeBreadCrumb("cachingError: RV")
        internalAdIsReady()
    }

    override fun onAdFailedToShow(adNetwork: String, error: String, location: String) {
        Log.d(TAG, "onRewardedAdFailedToShow:adNetwork=$adNetwork  code=$error location=$location")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedAdsServiceImpl:onRewardedAdFailedToShow:adNetwork=$adNetwork error=$error")
        // The failure is reported first; dismissAds then sends a close result whose shouldReward
        // is the current rewarded flag and checks readiness again.
        onShowFailed()
        dismissAds()
    }

    override fun onAdClicked(adNetwork: String) {
        Log.d(TAG, "onAdClicked=$adNetwork")
    }

    override fun onAdClosed(adNetwork: String, location: String) {
        Log.d(TAG, "onRewardedVideoAdClosed:adNetwork=$adNetwork mRewarded=$rewarded")
        dismissAds()
    }

    override fun onUserEarnedReward(rewardAmount: Int, rewardType: String, adNetwork: String) {
        Log.d(TAG, "onRewarded: rewardItem=$rewardType amount=$rewardAmount")
        // Only the flag is kept; the amount and type are not passed on, and the flag is read when
        // the ad closes.
        rewarded = true
    }

    override fun onRevenueReceived(revenue: Double) {}

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived: $revenue")
        // Stored for the revenue comparison in show() and passed to the listener.
        interRVBackfillManager?.rvRevenue = revenue
        externalListener.onRevenueReceived(revenue)
    }

    override fun onAdShownBFAD(adNetwork: String?) {
        // The shown event is sent with the fixed location "default" and counted as a rewarded ad
        // watch, but popup and visibility state is not changed.
        externalListener.adShown(adNetwork, "default")
        clikInfoOfferService?.trackAdWatched(TTPAdType.REWARDED_ADS)
    }

    override fun onAdLoaded() {
        internalAdIsReady()
    }

    override fun onAdFailedToLoad() {
        internalAdIsReady()
    }

    override fun onAdFailedToShow(adNetwork: String?) {
        // Sends a close result built only from the stored revenue data, or an empty object,
        // without a shouldReward key and without calling onShowFailed.
        onClosedWithResult(ilrdData ?: JSONObject())
        this.ilrdData = null
        rewarded = false
    }

    /**
     * Always grants the reward: the result starts as {"shouldReward":true} and every key of the
     * copy is added over it, so a copy of {"revenue":0.01} yields
     * {"shouldReward":true,"revenue":0.01}. A shouldReward key in the copy would override the
     * true.
     */
    override fun onAdClosed(ilrdDataCopy: JSONObject?) {
        val jObject = JSONObject()
        try {
            jObject.put("shouldReward", true)
            if (ilrdDataCopy != null) {
                val itr = ilrdDataCopy.keys()
                while (itr.hasNext()) {
                    val key = itr.next()
                    val value = ilrdDataCopy.get(key)
                    jObject.put(key, value)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        onClosedWithResult(jObject)
    }

    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady: $parameters")

        // The parser is updated first, because the key, waterfall and mode read below come from
        // it.
        this.rvParser.onRemoteConfigUpdate(parameters)

        val adKey = rvParser.adMobKey
        healthManager?.setRvKey(adKey)
        healthManager?.setRVWaterfall(rvParser.waterfall)
        val config = rvParser.mode

        // The when is an expression without an else branch, so a new TTPRvMode subtype will not
        // compile until a branch is added here.
        Log.d(TAG, "onRemoteConfigReady configuration = " + when (rvParser.mode) {
            is TTPRvMode.Disabled -> "disabled"
            is TTPRvMode.SingleCaching -> "singleCaching with key: ${(rvParser.mode as TTPRvMode.SingleCaching).key}"
            is TTPRvMode.Waterfall -> "waterfall with: ${(rvParser.mode as TTPRvMode.Waterfall).waterfallArray}"
            is TTPRvMode.PreloadCaching -> "preloadCaching with key: ${(rvParser.mode as TTPRvMode.PreloadCaching).key} and numOfAds: ${(rvParser.mode as TTPRvMode.PreloadCaching).numOfAds}"
        })

        // The provider gets the configuration even when it is Disabled, but caching starts only
        // for enabled modes.
        rewardedAdsProvider.setConfiguration(config)
        if (isEnabled()){
            startCaching()
        }
        Log.d(TAG, "onRemoteConfigReady: key=$adKey")
    }

    /**
     * Ends an ad whether it closed or failed to show. The result is built before the flags are
     * cleared, and readiness is recomputed last, so the listener gets the close before the new
     * ready state. For example, with rewarded true and ilrdData {"network":"n"}, the result is
     * {"shouldReward":true,"network":"n"}.
     */
    private fun dismissAds() {
        showing = false
        val jObject = JSONObject()
        try {
            jObject.put("shouldReward", rewarded)

            if (ilrdData != null) {
                val itr = ilrdData!!.keys()
                while (itr.hasNext()) {
                    val key = itr.next()
                    val value = ilrdData!!.get(key)
                    jObject.put(key, value)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        onClosedWithResult(jObject)
        ilrdData = null
        rewarded = false


        internalAdIsReady()
    }

    /**
     * If mediation is not up yet, this object registers with the ad provider, and onMediationInit
     * starts caching later.
     */
    private fun startCaching() {
        Log.d(TAG, "startCaching")
        if (adProvider.isMediationInitiated) {
            Log.d(TAG, "startCaching::admobInitialized:")
            TTPBreadCrumbs.writeBreadCrumb("cachingAd: RV")
            rewardedAdsProvider.startCaching()
        } else {
            adProvider.register(this)
        }
    }

    /**
     * Only tells the listener the ad is not ready; caching and the provider state are left as they
     * are.
     */
    override fun disableAd() {
        adIsNotReady()
    }

    override fun isViewVisible(): Boolean {
        return showing
    }

    /**
     * Reports only the provider's load state; it ignores the enabled mode and the popup manager,
     * unlike isReady().
     */
    fun adIsLoaded(): Boolean {
        return rewardedAdsProvider.loaded()
    }

    override fun adIsNotReady() {
        externalListener.adIsNotReady()
    }

    override fun adIsReady() {
        externalListener.adIsReady()
    }

    override fun adShown(adNetwork: String?, location: String) {
        popupMgr?.onShow(TTPsourceType.TTP_RV, location, adNetwork)
        popupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, "TTPRewardedAdsServiceImpl")
    }

    override fun onShowFailed() {
        popupMgr?.onShowFailed(TTPsourceType.TTP_RV)
        externalListener.onShowFailed()
    }

    override fun onClosedWithResult(ilrdData: JSONObject) {
        popupMgr?.onClose(TTPsourceType.TTP_RV)
        popupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, "TTPRewardedAdsServiceImpl")
        externalListener.onClosedWithResult(ilrdData)
    }

    private fun actualShow(location: String?): Boolean {
        // Callers pass a non-null location, because internalShow replaces null with "default". The
        // result is always true, so a failed show is reported only through the onAdFailedToShow
        // callbacks.
        rewardedAdsProvider.show(location!!)

        return true
    }

    private fun popupMgrReady(): Boolean {
        var canShow = if (popupMgr != null) {
            popupMgr!!.shouldShow(TTPsourceType.TTP_RV)
        } else true

        Log.d(TAG, "popupMgrReady:: popupMgr can show RV: $canShow")
        return canShow
    }

    /**
     * Pushes the current readiness to the listener. Unlike isReady(), it does not ask the popup
     * manager, so the listener may hear "ready" while a show would still be refused. A disabled
     * mode sends nothing.
     */
    private fun internalAdIsReady() {
        if (!isEnabled()) {
            Log.d(TAG, "internalAdIsReady: rv is disabled, do nothing")
            return
        }
        val ready = if (this.interRVBackfillManager != null) {
            this.interRVBackfillManager!!.isReadyForMode(getInterRvMode())
        } else {
            adIsLoaded()
        }
        if (ready) {
            adIsReady()
            return
        }
        adIsNotReady()
    }

    /**
     * Polled readiness: disabled mode or a popup manager veto gives false; otherwise the backfill
     * object answers for the current mode, or the provider's load state is used when there is
     * none.
     */
    override fun isReady(): Boolean {
        if (!isEnabled()) {
            Log.d(TAG, "isReady returning false: rv is disabled in configuration")
            return false
        }

        if (popupMgrReady()) {
            return if (this.interRVBackfillManager != null) {
                this.interRVBackfillManager!!.isReadyForMode(getInterRvMode())
            } else {
                adIsLoaded()
            }
        }
        return false
    }

    /**
     * Method returns interstitials mode for inter/rv backfill.
     *
     * @return - mode that represents current behavior
     */
    private fun getInterRvMode(): TTPInterstitialRvMode {
        // A missing popup manager counts as both flags off, which gives TTP_INTER_NORMAL.
        val isBackFill = popupMgr?.interBackfillEnabled() ?: false
        val isMaxValue = popupMgr?.interBackfillMaxValueEnabled() ?: false

        return if (!isBackFill && !isMaxValue) {
            TTPInterstitialRvMode.TTP_INTER_NORMAL // only rv
        } else if (isBackFill && !isMaxValue) {
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL // backfill
        } else if (!isBackFill && isMaxValue) {
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE // maxValue
        } else {
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE // backfill and maxValue
        }
    }

    /**
     * Chooses between the rewarded ad and an interstitial backfill according to the popup
     * manager's mode, and falls back to internalShow when no interstitial service is attached.
     */
    override fun show(location: String?): Boolean {
        if (!isEnabled()) {
            Log.d(TAG, "show skipped: rv is disabled in configuration")
            return false
        }

        if (this.interRVBackfillManager != null) {
            val interRvMode = getInterRvMode()
            Log.d(BACKFILL_RV_TAG, "show called for mode: $interRvMode and location: $location")
            // Both states are read once, before the branch, and every branch below decides from
            // these two values.
            val isRVReady = this.interRVBackfillManager!!.rvService.adIsLoaded()
            val isInterReady = this.interRVBackfillManager!!.interService.isReadyAsRVBackfill
            Log.d(BACKFILL_RV_TAG, "show called; isRVReady: $isRVReady; isInterReady: $isInterReady")
            when (interRvMode) {
                TTPInterstitialRvMode.TTP_INTER_NORMAL -> {
                    return if (isRVReady) {
                        this.interRVBackfillManager!!.rvService.internalShow(location)
                    } else {
                        Log.e(BACKFILL_RV_TAG, "show: RV is not ready")
                        false
                    }
                }
                // The rewarded ad is preferred; the interstitial is shown only when the rewarded
                // ad is not loaded.
                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL -> {
                    return if (isRVReady) {
                        Log.d(BACKFILL_RV_TAG, "show: RV is ready")
                        this.interRVBackfillManager!!.rvService.internalShow(location)
                    } else if (isInterReady) {
                        Log.d(BACKFILL_RV_TAG, "show: inter is ready")
                        this.interRVBackfillManager!!.interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                    } else {
                        Log.e(BACKFILL_RV_TAG, "show: inter and RV not ready")
                        false
                    }
                }
                // The interstitial wins only when both revenues are known and the interstitial's
                // is higher. With inter 0.02 and RV 0.01 the interstitial is shown, or the RV if
                // the interstitial is not ready. With inter 0.01 and RV 0.02, or with either
                // revenue missing, only the RV may be shown.
                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> {
                    val interRevenue: Double? = this.interRVBackfillManager!!.interRevenue
                    if (interRevenue != null) {
                        val rvRevenue: Double? = this.interRVBackfillManager!!.rvRevenue
                        if (rvRevenue != null) {
                            Log.d(BACKFILL_RV_TAG, "show: inter revenue: $interRevenue; rv revenue: $rvRevenue")
                            if (interRevenue > rvRevenue) {
                                Log.d(BACKFILL_RV_TAG, "show: inter revenue > rv revenue")
                                return if (isInterReady) {
                                    Log.d(BACKFILL_RV_TAG, "show: showing inter")
                                    this.interRVBackfillManager!!.interService.showAsRVBackfill(
                                        location,
                                        TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE
                                    )
                                } else if (isRVReady) {
                                    Log.d(BACKFILL_RV_TAG, "show: inter not ready, showing rv")
                                    this.interRVBackfillManager!!.rvService.internalShow(location)
                                } else {
                                    false
                                }
                            }
                        }
                    }
                    // Also reached when either revenue is unknown or the interstitial revenue is
                    // not higher, so the message does not always describe the case.
                    Log.d(BACKFILL_RV_TAG, "show: rv revenue > inter revenue")
                    return if (isRVReady) {
                        this.interRVBackfillManager!!.rvService.internalShow(location)
                    } else {
                        false
                    }
                }
                // Uses the same revenue comparison as max-value mode, but when the RV is chosen
                // and not loaded, the interstitial is still shown as plain backfill.
                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {
                    val interRevenue: Double? = this.interRVBackfillManager!!.interRevenue
                    if (interRevenue != null) {
                        val rvRevenue: Double? = this.interRVBackfillManager!!.rvRevenue
                        if (rvRevenue != null && interRevenue > rvRevenue) {
                            return if (isInterReady) {
                                this.interRVBackfillManager!!.interService.showAsRVBackfill(
                                    location,
                                    TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE
                                )
                            } else if (isRVReady) {
                                this.interRVBackfillManager!!.rvService.internalShow(location)
                            } else {
                                false
                            }
                        }
                    }
                    return if (isRVReady) {
                        this.interRVBackfillManager!!.rvService.internalShow(location)
                    } else {
                        if (isInterReady) {
                            return this.interRVBackfillManager!!.interService.showAsRVBackfill(
                                location,
                                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL
                            )
                        }
                        return false
                    }
                }
            }
        }
        // Without an interstitial service there is no backfill choice, and the normal checked show
        // is used.
        return internalShow(location)
    }

    fun internalShow(location: String?): Boolean {
        Log.d(TAG, "show: $location")
        // A null or blank location becomes "default", so actualShow never receives null.
        val inLocation: String? = if (location == null || location.isBlank()) "default" else location
        // Repeats the full isReady() check, so a popup manager veto or disabled mode stops the
        // show even when the backfill branch found the RV loaded.
        if (!isReady()) return false

        // The popup manager hears about the request before the provider is asked to show.
        popupMgr?.onRequestShow(TTPsourceType.TTP_RV)

        return actualShow(inLocation)
    }

    override fun onILRD(ilrdParams: JSONObject?) {
        Log.d(TAG, "onPaidEvent: $ilrdParams")

        // The data is stored for the next close result even when no background callback is set.
        ilrdData = ilrdParams
        val cb = backgroundRevenueCallback
        if (cb == null) {
            Log.d(TAG, "onPaidEvent: backgroundRevenueCallback is null")
            return
        }

        val runnable = Runnable {
            Log.d(TAG, "onPaidEvent:runnable run")
            // Null revenue data is passed to the callback as an empty string rather than null.
            var ilrdJson: String? = ""
            if (ilrdParams != null) {
                ilrdJson = ilrdParams.toString()
            }
            notifyRevenuePaid(ilrdJson)
        }

        // The callback is kept off the main thread: from the main thread it goes to the shared
        // executor, and on any other thread it runs inline.
        if (TTPUtils.isMainThread()) {
            sThreadPoolExecutor.execute(runnable)
        } else {
            runnable.run()
        }
    }

    /**
     * Reads the callback again under the class lock, so a callback cleared after onILRD checked it
     * is skipped and only logged.
     */
    private fun notifyRevenuePaid(adInfo: String?) {
        val callback = synchronized(TTPRewardedAdsServiceImpl::class.java) {
            backgroundRevenueCallback
        }
        if (callback != null) {
            callback.onRevenuePaid(adInfo)
            return
        }
        Log.d(TAG, "onPaidEvent: backgroundRevenueCallback is null")
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("6.2.2.183.1")
    }

    /**
     * With interstitials off, the stored interstitial revenue is dropped and readiness is
     * recomputed, since backfill may have been what made an ad ready.
     */
    override fun disableInters() {
        this.interRVBackfillManager?.interRevenue = null
        internalAdIsReady()
    }

    override fun onInterRevenueReceived(revenue: Double?) {
        // A null value clears the stored revenue, which stops the max-value modes from choosing
        // the interstitial.
        this.interRVBackfillManager?.interRevenue = revenue
    }

    override fun resetInterRevenue() {
        this.interRVBackfillManager?.interRevenue = null
    }

    /**
     * A null service is ignored and the existing backfill object is kept; a non-null one replaces
     * it, dropping both stored revenues.
     */
    override fun setInterstitialService(interService: Interstitials?) {
        if (interService != null) {
            this.interRVBackfillManager = RvBackfillReadiness(this, interService)
        }
    }

    /**
     * Reached after startCaching registered this object because mediation was not up; caching
     * starts here without the enabled-mode check.
     */
    override fun onMediationInit() {
        Log.d(TAG, "startCaching::admobInitialized:")
        rewardedAdsProvider.startCaching()
    }

    private fun isEnabled(): Boolean {
        return this.rvParser.mode !is TTPRvMode.Disabled
    }

    companion object {

        /**
         * Shared by all instances and set through the synchronized setter; volatile lets onILRD
         * see a new value without taking the lock.
         */
        @Volatile
        internal var backgroundRevenueCallback: BackgroundRevenueCallback? = null
        private const val TAG = "TTPRewardedAdsServiceImpl"
        private const val BACKFILL_RV_TAG = "TTPInterRVBackfill"
        private const val REWARDED_CONFIG_NAME = "rewardedAds"
        private const val ADMOB_RV_KEY = "rewardedAdsAdMobKey"
        /**
         * A single pool with three core threads, shared by all instances, runs the revenue
         * callbacks sent from the main thread.
         */
        private val sThreadPoolExecutor = ScheduledThreadPoolExecutor(3)

        @JvmStatic
        @Synchronized
        fun setBackgroundRevenueCallback(callback: BackgroundRevenueCallback?) {
            backgroundRevenueCallback = callback
        }
    }

    /**
     * Being a fun interface, the callback can be given as a lambda; it receives the revenue data
     * as a JSON string, or an empty string when there is none.
     */
    fun interface BackgroundRevenueCallback {
        fun onRevenuePaid(ilrdData: String?)
    }
}
