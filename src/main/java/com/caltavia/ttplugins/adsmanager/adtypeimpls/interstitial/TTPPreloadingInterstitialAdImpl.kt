/*
 * Wraps the Google Mobile Ads interstitial preloader for a single key. startPreloading registers a
 * buffer configuration together with preloadCallbacks, and the preloader then reports each preload
 * success or failure through those callbacks to the listener. show runs on the main thread, takes
 * one buffered ad, attaches fullScreenContentCallback and a paid-event listener, and presents it.
 * Availability is always read from the preloader rather than kept locally; only adIsReadySent is
 * shared state between the callbacks.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log

import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TTPPreloadingInterstitialAdImpl : TTPAdmobBaseAd, TTPAdmobInterstitialPreload {
    /**
     * Set true after the first onAdIsReady and reset only in onAdFailedToPreload when no ad is
     * available, so readiness is announced once per cycle in which the buffer goes empty and a
     * preload fails.
     */
    private var adIsReadySent = false

    /**
     * Serves both as the preloader's identity and as the ad unit id in PreloadConfiguration,
     * pollAd and isAdAvailable.
     */
    private var key : String = ""

    companion object {
        private const val TAG = "TTPPreloadingInterstitialAdImpl"
    }

    private var interstitialAdsListener: TTPInterstitialAdListener

    constructor(serviceMap: TTPServiceManager.ServiceMap, key: String, interstitialAdsListener: TTPInterstitialAdListener) : super(serviceMap) {
        this.key = key
        this.interstitialAdsListener = interstitialAdsListener
    }

    /**
     * preloadNumOfAds becomes the buffer size, and the ad request is built once here from the
     * current consentData and reused for every refill under this configuration.
     */
    override fun startPreloading(preloadNumOfAds: Int) {
        Log.d(TAG, "startPreloading:: preloadNumOfAds: $preloadNumOfAds")
        val preloadConfiguration =
            PreloadConfiguration.Builder(key)
                .setBufferSize(preloadNumOfAds)
                .setAdRequest(mRequestHandler.createAdRequestWithExtras(consentData))
                .build()
        InterstitialAdPreloader.start(key, preloadConfiguration, preloadCallbacks)
    }

    override fun show() {
        // isLoaded is checked first, but pollAd can still return null, so the result is checked
        // again before use.
        CoroutineScope(Dispatchers.Main).launch {
            if (!isLoaded()) {
                Log.e(TAG, "show:: interstitial ad not available")
                return@launch
            }
            // Taking the ad out of the preloader's buffer means a later show needs another
            // buffered ad.
            val ad: InterstitialAd? = InterstitialAdPreloader.pollAd(key)
            if (ad != null) {
                ad.fullScreenContentCallback = fullScreenContentCallback
                // For each paid event, the revenue data is stamped with this key and reported as
                // ILRD, then as revenue paid, then posted back using the ad's own adUnitId.
                ad.onPaidEventListener = OnPaidEventListener { adValue ->
                    val ilrdData = createILRDData(adValue).apply {
                        this.adUnitId = key
                    }
                    reportOnILRD(ilrdData, key)
                    interstitialAdsListener.onAdRevenuePaid(this@TTPPreloadingInterstitialAdImpl, ilrdData)
                    mintegralROASDataPostback(adValue, ad.adUnitId)
                }
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
                // The network name is refreshed from the ad being shown, so the callbacks below
                // report that ad's network rather than the last preloaded one.
                updateResponseInfoAndNetworkName(ad.responseInfo)
                ad.show(mAppInfo.activity)
            } else {
                Log.e(TAG, "show:: interstitial ad not available")
            }
        }
    }

    override fun loadAd(key: String) {
        throw UnsupportedOperationException("loadAd(key) is not supported for ${javaClass.simpleName}")
    }

    /**
     * Always queries the preloader, so the result reflects the buffer at the moment of the call.
     */
    override fun isLoaded(): Boolean {
        return InterstitialAdPreloader.isAdAvailable(key)
    }

    override fun disable() {
        // destroyAll takes no key, so it is not limited to this instance's key.
        InterstitialAdPreloader.destroyAll()
        interstitialAdsListener.disableAd()
    }

    private val preloadCallbacks: PreloadCallbackV2 =
        object : PreloadCallbackV2() {

            // Only logs; adIsReadySent is left unchanged.
            override fun onAdsExhausted(adUnitId: String) {
                Log.e(TAG, "onAdsExhausted:: $adUnitId")
            }

            override fun onAdFailedToPreload(adUnitId: String, error: AdError) {
                Log.e(TAG, "onAdFailedToPreload:: $adUnitId, " + error.message)
                // A failed refill is passed to the listener only when the buffer is empty; while
                // ads remain buffered, it is just logged.
                if (!isLoaded()) {
                    adIsReadySent = false
                    val loadAdError = error as LoadAdError
                    loadAdError.responseInfo?.run {
                        updateResponseInfoAndNetworkName(this)
                    }
                    interstitialAdsListener.onFailedToLoad(this@TTPPreloadingInterstitialAdImpl, loadAdError.message, null, true)
                    interstitialAdsListener.onAdIsNotReady(loadAdError.message, adNetwork)
                }
            }

            override fun onAdPreloaded(adUnitId: String, responseInfo : ResponseInfo?) {
                Log.d(TAG, "onAdPreloaded:: ad successfully preloaded")
                // Marked true here and in show, and set back to false on dismiss or on a show
                // failure.
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
                updateResponseInfoAndNetworkName(responseInfo)
                interstitialAdsListener.onLoaded( this@TTPPreloadingInterstitialAdImpl, loadTime, key, false)
                // onLoaded fires for every preloaded ad, but onAdIsReady fires only on the first
                // one until the flag is reset.
                if (!adIsReadySent) {
                    interstitialAdsListener.onAdIsReady(adNetwork)
                    adIsReadySent = true
                }
            }
        }

    private val fullScreenContentCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {

            override fun onAdClicked() {
                interstitialAdsListener.onClick(this@TTPPreloadingInterstitialAdImpl)
            }

            override fun onAdImpression() {
            }

            override fun onAdDismissedFullScreenContent() {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                Log.d(TAG, "onAdDismissedFullScreenContent::")
                interstitialAdsListener.onClosed(this@TTPPreloadingInterstitialAdImpl)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                Log.e(TAG, "onAdFailedToShowFullScreenContent::")
                interstitialAdsListener.onShowFailed(this@TTPPreloadingInterstitialAdImpl, adError.message, key)
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(tag, "adWillPresentFullScreenContent for key = $key")
                interstitialAdsListener.onShown(this@TTPPreloadingInterstitialAdImpl)
            }
        }

    /**
     * All three max* accessors return null for this implementation.
     */
    override fun maxAdFormat(): String? {
        return null
    }

    override fun maxAdUnitId(): String? {
        return null
    }

    override fun maxNetworkName(): String? {
        return null
    }

    private fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        interstitialAdsListener.onILRDDataReceived(this , ilrdData, key)
    }
}
