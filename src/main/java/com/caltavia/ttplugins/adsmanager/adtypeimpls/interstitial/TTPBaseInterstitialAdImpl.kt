/*
 * Loads and shows one AdMob interstitial at a time, with subclasses supplying the ad unit keys and
 * the load reporting. The suspending loadAd waits for the load callback on the main dispatcher.
 * When a load fails, isLastAdUnit decides whether the call ends with false or loads again with the
 * next key. A successful load goes through configureAd, which attaches the shared full-screen
 * callback and the paid-event listener and stores the ad, so isLoaded turns true. show presents
 * the stored ad, and closing it or failing to show it clears the ad through dismissAd, so another
 * load must come before the next show.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal abstract class TTPBaseInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val interstitialAdsListener: TTPInterstitialAdListener
) : TTPAdmobBaseAd(serviceMap), TTPAdmobInterstitialLoad {

    /**
     * Holds the ready ad. It is set only in configureAd and cleared only in dismissAd.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set by each show call and read by the full-screen callback. dismissAd never clears it, so
     * the most recent callback keeps receiving onDismiss.
     */
    protected var showingCallback: ShowingCallback? = null
    /**
     * A null result makes loadAd record a load error and return false without sending a request.
     */
    abstract fun getNextAdUnitKey(): String?
    abstract fun getCurrentAdUnitKey(): String
    /**
     * With the default of true, loadAd stops after the first failed attempt. Only an override
     * returning false lets a failure move on to another key.
     */
    open fun isLastAdUnit(): Boolean {
        return true
    }

    /**
     * Every ad stored by configureAd shares this one callback object.
     */
    private val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdClicked() {
            interstitialAdsListener.onClick(this@TTPBaseInterstitialAdImpl)
        }

        override fun onAdDismissedFullScreenContent() {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            // The ad is cleared before onClosed fires, so isLoaded already returns false inside
            // the listener.
            dismissAd()
            interstitialAdsListener.onClosed(this@TTPBaseInterstitialAdImpl)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            dismissAd()
            // The failure is reported against getCurrentAdUnitKey rather than the key the ad was
            // loaded with.
            reportAdFailedToShow(getCurrentAdUnitKey(), error.message)
        }

        override fun onAdImpression() {}
        override fun onAdShowedFullScreenContent() {
            Log.d(tag, "adWillPresentFullScreenContent for key = " + getCurrentAdUnitKey())
            interstitialAdsListener.onShown(this@TTPBaseInterstitialAdImpl)
            showingCallback?.onShow(network)
        }
    }

    private fun sendAdRequest(key: String, adRequestId: String) {
        interstitialAdsListener.sendAdRequest(key,adRequestId)
    }

    override fun isLoaded(): Boolean {
        return interstitialAd != null
    }

    override fun loadAd(key: String?) {
        throw UnsupportedOperationException("loadAd(key) is not supported for " + javaClass.simpleName)
    }

    // Loads the next ad unit; on failure moves on to the following ad unit until the last one fails.
    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean {
        val key: String = getNextAdUnitKey()?: run{
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Inter_Load)
            return false
        }
        Log.d(tag, "loadAd: key=$key")
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
        // Each attempt, including each retry, gets its own request ID, which is passed to
        // sendAdRequest and to the matching loaded or failed report.
        val adRequestId = UUID.randomUUID().toString()
        sendAdRequest(key, adRequestId)
        // Each attempt resumes its continuation once, either with its own outcome or with the
        // result of the nested retry.
        return suspendCoroutine<Boolean> { continuation ->
            CoroutineScope(Dispatchers.Main).launch {
                InterstitialAd.load(
                    mAppInfo.activity,
                    key,
                    mRequestHandler.createAdRequestWithExtras(consentData),
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: InterstitialAd) {
                            sendAdLoadedBreadcrumb(ad.responseInfo,"INTERSTITIAL")
                            configureAd(ad,key)
                            // The caller's success callback runs after the ad is stored but before
                            // reportAdLoaded.
                            callbackAdLoadedSuccessfully()
                            reportAdLoaded(key, network, adRequestId)
                            continuation.resume(true)
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            // Handle the error.
                            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                            Log.d(tag, "onAdFailedToLoad: $error")
                            updateResponseInfoAndNetworkName(error.responseInfo)
                            // For example, if the first key fails and isLastAdUnit is false, a
                            // nested loadAd fetches the next key. If that load succeeds, the
                            // original caller also receives true.
                            val lastAdUnit = isLastAdUnit()
                            reportAdFailedToLoad(key, error.message, lastAdUnit,adRequestId)
                            if(lastAdUnit){
                                continuation.resume(false)
                            } else{
                                // loadAd suspends and this callback cannot, so the retry runs in a
                                // new coroutine that forwards its result to the waiting
                                // continuation.
                                CoroutineScope(Dispatchers.Main).launch {
                                    continuation.resume(loadAd(callbackAdLoadedSuccessfully))
                                }
                            }
                        }
                    })
            }
        }
    }
    /**
     * Configures the ad with callbacks for lifecycle events and paid event tracking.
     */
    protected fun configureAd(ad: InterstitialAd, key: String){
        ad.fullScreenContentCallback = fullScreenContentCallback

        // Revenue data carries the key used for the load, while reportOnILRD receives
        // getCurrentAdUnitKey.
        ad.setOnPaidEventListener{ adValue ->
            val ilrdData = createILRDData(adValue)
            ilrdData.adUnitId = key
            reportOnILRD(ilrdData, getCurrentAdUnitKey())
            interstitialAdsListener.onAdRevenuePaid(this, ilrdData)
            mintegralROASDataPostback(adValue, ad.adUnitId)
        }

        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
        updateResponseInfoAndNetworkName(ad.responseInfo)

        // The ad is stored last, so isLoaded turns true only after the callbacks and breadcrumb
        // are in place.
        interstitialAd = ad
    }


    /**
     * Shows the interstitial ad
     */
    override fun show(showingCallback: ShowingCallback) {
        this.showingCallback = showingCallback
        CoroutineScope(Dispatchers.Main).launch {
            // show returns Unit, so the error code is recorded only when no ad is stored, and in
            // that case showingCallback is never invoked.
            interstitialAd?.show(mAppInfo.activity)
                ?: TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Inter_Show)
        }
    }

    /**
     * Dismisses the ad.
     */
    open fun dismissAd() {
        interstitialAd = null
        showingCallback?.onDismiss()
    }

    /**
     * Disables the interstitial ad
     */
    override fun disable() {
        interstitialAdsListener.disableAd()
    }

    abstract fun reportAdLoaded(key: String, networkName: String,adRequestId: String)

    abstract fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean,adRequestId: String)

    open fun reportAdFailedToShow(key: String, error: String) {
        interstitialAdsListener.onShowFailed(this, error, key)
    }

    private fun reportOnILRD(ilrdData: TTPILRDData, adUnitKey: String) {
        interstitialAdsListener.onILRDDataReceived(this, ilrdData, adUnitKey)
    }

    /**
     * Reads adNetwork, which is refreshed by updateResponseInfoAndNetworkName after each load
     * result.
     */
    val network: String
        get() = adNetwork
    // Max methods
    override fun maxAdUnitId(): String? {
        // Each of the three Max accessors returns null in this class.
        return null
    }

    override fun maxAdFormat(): String? {
        return null
    }

    override fun maxNetworkName(): String? {
        return null
    }
}
