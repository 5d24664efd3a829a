/*
 * Adapts the banner ad object taken from the ads manager to the banners provider interface. It
 * keeps the ad unit key, computes the on-screen and house banner sizes, sets the banner's size,
 * unit and listener on the UI thread, and starts loads. Calls are expected in this order:
 * setAdKey, calculateBannerSizes, initBanners, then requestBanner, because setup reads the
 * lateinit real size and the key. notifyShow and notifyHide update isShowing.
 * BannerListenerAdapter reads isShowing together with shouldLogImpression to decide whether a load
 * or a later show writes the local impression logs.
 */
package com.caltavia.ttplugins.adproviders.banners

import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import com.caltavia.ttplugins.adproviders.AdEventParamsBuilder
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.adsmanager.TTPMediationProviderImpl
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdSize
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdSizeFactory
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersListener
import org.json.JSONObject
import java.util.UUID

/**
 * Implementation of TTPBannersAdProvider
 */
class AdmobBannersProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    adProvider: TTPAdProviderImpl
) : TTPBannersAdProvider {
    private val appInfo: TTPAppInfo
    private val lifeCycleMgr: TTPAppLifeCycleMgr
    private val healthEventsManager: TTPIHealthEventsManager?

    private var initialized = false

    /* on screen ad size */
    private lateinit var realBannerAdSize: TTPAdSize

    /* house ad size */
    private lateinit var houseAdSize: TTPAdSize
    /**
     * Ad unit key. A null or empty value stops initialization, and requestBanner passes it to
     * loadAd unchanged.
     */
    private var adKey: String? = null

    /**
     * Exposed as a plain field so BannerListenerAdapter can read it directly; every callback the
     * adapter forwards is dropped while it is null.
     */
    @JvmField
    var listener: TTPBannersListener? = null

    val eventParamsBuilder: AdEventParamsBuilder
    val adType: TTPAdType
    /**
     * Set by notifyShow and notifyHide, and passed to setAdUnitId during setup.
     */
    var isShowing = false
    /**
     * Set on each load and cleared once the impression logs are written, so a load that arrives
     * while hidden is logged on the next notifyShow instead.
     */
    var shouldLogImpression = false
    val adProvider: TTPAdProviderImpl
    @JvmField val bannerAd: TTPBannerAd
    /**
     * Replaced on every load with a new object holding only the banner's ad network under the key
     * adProvider.
     */
    var adInfo: JSONObject? = null
    val analytics: Analytics?

    init {
        // App info, the lifecycle manager and the ads manager are required and fail here
        // if the map lacks them; health events and analytics may be null.
        appInfo = serviceMap.getService(TTPAppInfo::class.java)
        lifeCycleMgr =
            serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        healthEventsManager = serviceMap.getService(TTPIHealthEventsManager::class.java)
        bannerAd =
            serviceMap.getService(TTPAdsManager::class.java).bannerAd
        adType = TTPAdType.BANNERS
        this.adProvider = adProvider
        eventParamsBuilder = AdEventParamsBuilder(serviceMap, adType)
        analytics = serviceMap.getService(Analytics::class.java)
    }

    /**
     * Init service, marks it initialized and sets up the banner ad on the UI thread
     *
     */
    fun initBannersService(landScapeMode: Boolean) {
        Log.v(TAG, "initBannersService:key=$adKey")
        // Only a null or empty key stops setup here; initialized then stays false, and the caller
        // gets no error.
        if (TextUtils.isEmpty(adKey)) {
            Log.v(TAG, "initBannersService: already initialized or empty key")
            return
        }
        // Set before the posted setup runs, so isInitialized can return true while setupBannerAd
        // is still queued on the UI thread.
        initialized = true
        // setupBannerAd configures the banner view, so it is posted to the activity's UI thread.
        appInfo.getActivity().runOnUiThread {
            setupBannerAd(this, landScapeMode)
        }
    }

    override fun calculateBannerSizes(landScapeMode: Boolean) {
        Log.d(TAG, "calculateBannerSizes:landscape=$landScapeMode")
        // The house size is always the generic size for the given orientation. With landscape
        // true, both sizes come out as the generic landscape size; in portrait, the real size is
        // the adaptive size derived from bannerAd.
        houseAdSize =
            TTPAdSizeFactory.createGenericAdSize(appInfo.getActivity(), landScapeMode)
        this.realBannerAdSize =
            if (landScapeMode) TTPAdSizeFactory.createGenericAdSize(
                appInfo.getActivity(),
                true
            ) else TTPAdSizeFactory.createAdaptiveBannersAdSize(bannerAd)
    }

    override fun setAdKey(key: String?) {
        adKey = key
        // A null key is passed to health events as an empty string.
        healthEventsManager?.setBannersKey(key ?: "")
    }

    override fun setListener(listener: TTPBannersListener?) {
        this.listener = listener
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject? {
        return eventParamsBuilder.buildFirebaseImpressionEvent(bannerAd, null)
    }

    override fun getAdShowEventParameters(): JSONObject? {
        return eventParamsBuilder.buildAdShowParams(bannerAd)
    }

    override fun getAdView(): View {
        return bannerAd.getAdView()
    }

    override fun getHeightInPixels(): Int {
        // Throws UninitializedPropertyAccessException if calculateBannerSizes has not run yet; the
        // same holds for the two size getters below.
        return realBannerAdSize.getHeightInPixels(appInfo.getActivity())
    }

    override fun getHouseAdsBannerSize(): Pair<Int, Int> {
        return Pair(houseAdSize.width, houseAdSize.height)
    }

    override fun getRealBannerSize(): Pair<Int, Int> {
        return Pair(
            realBannerAdSize.width,
            realBannerAdSize.height
        )
    }

    override fun initBanners(landscapeMode: Boolean?) {
        // A null landscapeMode throws NullPointerException here rather than falling back to a
        // default.
        initBannersService(landscapeMode!!)
    }

    override fun isInitialized(): Boolean {
        return initialized
    }

    override fun notifyHide() {
        Log.v(TAG, "notifyHide::")
        bannerAd.notifyHide()
        isShowing = false
    }

    override fun notifyShow() {
        Log.v(TAG, "notifyShow:: mShouldLogImpression = $shouldLogImpression")
        isShowing = true
        bannerAd.notifyShow()
        // Clears the builder's adProvider before any show parameters are built below.
        eventParamsBuilder.adProvider = null
        // Only the first show after a load writes these logs. Later shows of the same ad skip them
        // until the next onLoaded sets the flag again.
        if (shouldLogImpression) {
            Log.d(
                TAG,
                "local log - adShow , params - " + eventParamsBuilder.buildAdShowParams(
                    bannerAd
                )
            )
            Log.d(
                TAG, "local log - custom_ad_impression , params - "
                        + eventParamsBuilder.buildFirebaseImpressionEvent(bannerAd, null)
            )
            shouldLogImpression = false
        }
    }

    override fun requestBanner() {
        // create an ad request
        val adRequestId = UUID.randomUUID().toString()
        if (analytics != null && analytics!!.isDebugEvents) {
            adProvider.sendAdRequestEvent(adType, null, adRequestId)
        }
        bannerAd.setAdRequestId(adRequestId)

        // The load waits until the mediation layer reports AdMob ready, and adKey is read only
        // when the lambda runs.
        TTPMediationProviderImpl.runWhenAdMobReady(this) { bannerAd.loadAd(adKey) }
    }

    companion object {
        private const val TAG = "AdmobBannersProvider"

        /**
         * Registers a life cycle listener and sets up the banner ad's size, ad unit and listener
         */
        private fun setupBannerAd(
            provider: AdmobBannersProvider,
            landscapeMode: Boolean
        ) {
            // Each call registers a new lifecycle listener, so two successful initBanners calls
            // register two listeners.
            provider.lifeCycleMgr.register(BannersLifecycleListener(provider))
            // Reads realBannerAdSize, so calculateBannerSizes must run before initBanners.
            provider.bannerAd.setAdSize(provider.realBannerAdSize, landscapeMode)
            provider.bannerAd.setAdUnitId(provider.adKey ?: "", landscapeMode, provider.isShowing)
            provider.bannerAd.setListener(BannerListenerAdapter(provider))
        }
    }


}
