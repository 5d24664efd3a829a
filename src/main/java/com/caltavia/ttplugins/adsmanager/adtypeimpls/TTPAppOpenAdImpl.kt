/*
 * Shows AdMob app open ads in one of two modes: a single ad loaded through AppOpenAd.load, or a
 * buffer kept filled by AppOpenAdPreloader. The mode is chosen from preloadNumOfAds, so
 * setPreloadNumOfAds must run before loadAd(activity, key) for preloading to be used. isLoaded and
 * show read the same two fields, preloadingKey and preloadNumOfAds, to pick the matching source.
 * Load, show, click and revenue events from either source reach the one listener given to
 * setAdListener, and dismissal or a show failure clears the single-mode ad.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls

import android.app.Activity
import android.util.Log

import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.adsmanager.TTPMediationProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration

class TTPAppOpenAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap), TTPAppOpenAd  {

    /**
     * Ad held in single-load mode; resetAd clears it after a dismissal, a show failure or a failed
     * load.
     */
    private var mAppOpenAd: AppOpenAd? = null
    private var mAdUnitId: String? = null
    var mAdListener: TTPAppOpenAdListener? = null
    /**
     * Keeps AppOpenAdPreloader.start to one call per instance; nothing here sets it back to false.
     */
    private var preloadingStarted = false

    private val preloadingCallback: PreloadCallbackV2 = object : PreloadCallbackV2() {
        override fun onAdFailedToPreload(preloadId: String, adError: AdError) {
            Log.e(tag, "onAdFailedToPreload:: $preloadId, ${adError.message}")
            // A failure is ignored while the buffer still has an ad ready, so the listener hears
            // onFailedToLoad only when nothing can be shown.
            if (isLoaded()) {
                return
            } else {
                val loadAdError = adError as LoadAdError
                val responseInfo = loadAdError.responseInfo
                if (responseInfo != null) {
                    updateResponseInfoAndNetworkName(responseInfo)
                }
                mAdListener?.onFailedToLoad(this@TTPAppOpenAdImpl, loadAdError.message)
            }
        }

        override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo?) {
            Log.d(tag, "onAdPreloaded:: ad successfully preloaded")
            updateResponseInfoAndNetworkName(responseInfo)
            mAdListener?.onLoaded(this@TTPAppOpenAdImpl, null)
        }

        // An exhausted buffer is only logged, and the listener is not told.
        override fun onAdsExhausted(preloadId: String) {
            Log.e(tag, "onAdsExhausted:: $preloadId")
        }
    }

    /**
     * Preload id fixed by the first key used in preload mode; isLoaded and show look up the buffer
     * under this same id.
     */
    private var preloadingKey: String? = null
    /**
     * Buffer size for the preloader; null means single-load mode.
     */
    private var preloadNumOfAds:Int ?= null
    /**
     * Shared by the single ad and every polled ad, so both modes report through the same listener
     * calls.
     */
    val fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdClicked() {
            mAdListener?.onClick(this@TTPAppOpenAdImpl)
        }

        override fun onAdDismissedFullScreenContent() {
            resetAd()
            mAdListener?.onClosed(this@TTPAppOpenAdImpl)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            resetAd()
            mAdListener?.onShowFailed(error.message)
        }

        override fun onAdImpression() {

        }

        override fun onAdShowedFullScreenContent() {
            mAdListener?.onShown(this@TTPAppOpenAdImpl)
        }
    }

    /**
     * Builds ILRD data once and hands it to both listener methods; the postback uses "NA" when
     * loadAd has not yet stored a unit id.
     */
    val onPaidEventListener = OnPaidEventListener { adValue ->
        val adProviderData = createILRDData(adValue)
        mAdListener?.onILRDDataReceived(this, adProviderData)
        mAdListener?.onAdRevenuePaid(this, adProviderData)
        mintegralROASDataPostback(adValue, mAdUnitId ?: "NA")
    }

    override fun loadAd(activity: Activity, key: String) {
        Log.d(tag, "loadAd:: key: $key")
        mAdUnitId = key
        // The mode is read only when this deferred block runs, on the activity's UI thread, after
        // AdMob is ready.
        TTPMediationProviderImpl.runWhenAdMobReady(this) { mAppInfo.activity.runOnUiThread {
            // Preload a buffer of ads when a preload count was set, otherwise load a single ad
            val numberOfPreloadingAds = preloadNumOfAds
            if (numberOfPreloadingAds != null) {
                startPreloadingAds(activity, key, numberOfPreloadingAds)
            } else {
                startLoadingAds(activity, key)
            }
        } }
    }

    private fun startLoadingAds(activity: Activity, key: String) {
        Log.d(tag, "startLoadingAds:: key: $key")
        AppOpenAd.load(
            activity, key, mRequestHandler.createAdRequestWithExtras(consentData),
            object : AppOpenAd.AppOpenAdLoadCallback() {

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // Drops any earlier ad, so isLoaded reports false after a failed reload in
                    // single mode.
                    resetAd()
                    updateResponseInfoAndNetworkName(error.responseInfo)

                    mAdListener?.onFailedToLoad(this@TTPAppOpenAdImpl, error.message)
                }

                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    mAppOpenAd = appOpenAd
                    updateResponseInfoAndNetworkName(appOpenAd.responseInfo)
                    // Callbacks are attached before onLoaded fires, so a listener that calls show
                    // from onLoaded gets dismiss and revenue events.
                    mAppOpenAd?.fullScreenContentCallback =
                        fullScreenContentCallback
                    mAppOpenAd?.onPaidEventListener = onPaidEventListener
                    mAdListener?.onLoaded(this@TTPAppOpenAdImpl, null)
                }
            })
    }

    private fun startPreloadingAds(activity: Activity, key: String, numberOfPreloadingAds: Int) {
        Log.d(tag, "startPreloadingAds:: key: $key, numberOfPreloadingAds: $numberOfPreloadingAds, preloadingStarted: $preloadingStarted")
        // A later key never replaces the first one, so the buffer keeps the id it started with.
        if (this.preloadingKey == null) {
            this.preloadingKey = key
        }
        // Once started, later calls change neither the buffer size nor the request; the preloader
        // keeps refilling on its own.
        if (!preloadingStarted) {
            val preloadConfiguration = PreloadConfiguration.Builder(key)
                .setBufferSize(numberOfPreloadingAds)
                .setAdRequest(mRequestHandler.createAdRequestWithExtras(consentData))
                .build()

            AppOpenAdPreloader.start(this.preloadingKey ?: "", preloadConfiguration, preloadingCallback)
            preloadingStarted = true
        }
    }

    override fun loadAd(key: String?) {
        // Only the overload that takes an Activity can load this format.
        throw IllegalStateException("loadAd(key: String?) is not supported for TTPAppOpenAdImpl")
    }

    override fun setAdListener(listener: TTPAppOpenAdListener?) {
        mAdListener = listener
    }

    override fun isLoaded(): Boolean {
        // Preload mode needs both fields; if a count is set but no load has run yet, preloadingKey
        // is null and the check falls back to mAppOpenAd, which is then null, giving false.
        return if (preloadingKey != null && preloadNumOfAds != null){
            AppOpenAdPreloader.isAdAvailable(preloadingKey?:"")
        }else{
            mAppOpenAd != null
        }
    }

    override fun show(activity: Activity) {
        // Read before posting to the UI thread, so the mode is fixed when show is called.
        val preloadingKey = this.preloadingKey

        mAppInfo.activity.runOnUiThread {
            if (preloadingKey != null && preloadNumOfAds != null){
                // pollAd takes the ad out of the buffer; when it returns null, nothing is shown
                // and the listener gets no call.
                val ad = AppOpenAdPreloader.pollAd(preloadingKey)
                if (ad != null) {
                    ad.fullScreenContentCallback = fullScreenContentCallback
                    ad.onPaidEventListener = onPaidEventListener
                    ad.show(activity)
                }
            } else {
                // The ad stays in mAppOpenAd until it is dismissed or fails to show, so isLoaded
                // stays true while it is on screen.
                mAppOpenAd?.show(activity)
            }
        }
    }

    override fun setPreloadNumOfAds(preloadNumOfAds: Int) {
        this.preloadNumOfAds = preloadNumOfAds
    }

    fun resetAd() {
        mAppOpenAd = null
    }

    override val tag: String get() {
        return "TTPAppOpenAdImpl"
    }

    /**
     * All three of these methods return null for this ad type.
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
}
