/*
 * Forwards banner ad callbacks to the listener of the AdmobBannersProvider, adding breadcrumbs and
 * logcat output along the way. When analytics reports debug events, it also sends ad-loaded and
 * ad-ready events. It shares state with the provider: onLoaded sets shouldLogImpression and
 * rebuilds adInfo. It writes the impression logs at once only if isShowing is true, and otherwise
 * leaves them for notifyShow. ILRD data goes through the provider's event params builder before
 * reaching the listener.
 */
package com.caltavia.ttplugins.adproviders.banners

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdReadyEvents
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import org.json.JSONObject

/** Banner Listener */
class BannerListenerAdapter(private val provider: AdmobBannersProvider) : TTPBannerAdListener {

    /**
     * Disable all pending responses to this provider
     */
    override fun disablePendingResponse() {
        provider.listener?.disablePendingResponse()
    }

    override fun onClick(ad: TTPAd) {
        Log.v(TAG, "AdListener:: onAdClicked")
        TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClicked:adNetwork=" + ad.adNetwork)
        // The provider's listener is mutable; each callback checks it for null and does nothing
        // more when it is unset.
        if (provider.listener != null) {
            provider.listener!!.onAdClicked()
        }
    }

    override fun onClosed(ad: TTPAd) {
        Log.v(TAG, "AdListener:: onAdClosed")
        TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=" + ad.adNetwork)
        if (provider.listener != null) {
            provider.listener!!.onAdClosed()
        }
    }

    override fun onShown(ad: TTPAd) {
        Log.v(TAG, "AdListener:: onAdClosed")
        TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=" + ad.adNetwork)
        if (provider.listener != null) {
            // A shown banner is reported to the listener as opened.
            provider.listener!!.onAdOpened()
        }
    }

    override fun onFailedToLoad(ad: TTPAd, message: String?) {
        Log.d(TAG, "AdListener:: onAdFailedToLoad - $message")
        TTPBreadCrumbs.writeBreadCrumb(
            "AdmobBannersProvider:onAdFailedToLoad:adNetwork=" + ad.adNetwork
        )
        // In debug mode, a failure still sends loaded info, plus an ad-ready event with success
        // false and the failure message.
        if (provider.analytics != null && provider.analytics!!.isDebugEvents) {
            provider.adProvider.sendAdLoadedInfo(provider.adType, ad.adapterResponseInfo, null)
            AdReadyEvents.sendAdReady(
                provider.adProvider, false, provider.bannerAd.adNetwork, provider.adType, ad, null, message
            )
        }
        if (provider.listener != null) {
            // A null message is replaced with the text "no message", so the listener always
            // receives a non-null string.
            provider.listener!!.onAdFailedToLoad(if (message == null) "no message" else message)
        }
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData
    ) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.getRevenue())
        // Revenue is reported first; the same data is then built into params, with the ad's
        // network, for the listener.
        provider.eventParamsBuilder.reportIlrd(ad, ilrdData, null)
        if (provider.listener != null) {
            provider.listener!!.onILRD(provider.eventParamsBuilder.buildIlrdParams(ilrdData, ad.adNetwork))
        }
    }


    override fun onLoaded(ad: TTPAd, timeInterval: Double?) {
        // Set before the isShowing check so that a hidden banner keeps the flag for notifyShow.
        provider.shouldLogImpression = true
        Log.d(TAG, "AdListener:: onAdLoaded:adNetwork=" + ad.adNetwork)
        TTPBreadCrumbs.writeBreadCrumb(
            "AdmobBannersProvider:onAdLoaded:adNetwork=" + ad.adNetwork
        )
        provider.adInfo = JSONObject()
        provider.adInfo?.put("adProvider", provider.bannerAd.adNetwork)
        // If the banner is already showing, the impression logs are written now and the flag is
        // cleared; if it is hidden, the flag stays true until notifyShow.
        if (provider.isShowing) {
            Log.d(
                TAG, "local log - adShow , params - "
                        + provider.eventParamsBuilder.buildAdShowParams(ad)
            )
            Log.d(
                TAG, "local log - custom_ad_impression , params - "
                        + provider.eventParamsBuilder.buildFirebaseImpressionEvent(ad, null)
            )
            provider.shouldLogImpression = false
        } else {
            Log.d(
                TAG,
                "AdListener:: onAdLoaded. did not log impression to analytics since state is not showing"
            )
        }
        if (provider.analytics != null && provider.analytics!!.isDebugEvents) {
            provider.adProvider.sendAdLoadedInfo(provider.adType, ad.adapterResponseInfo, null)
            // Success is true with no message, and timeInterval is passed through even when it is
            // null.
            AdReadyEvents.sendAdReady(
                provider.adProvider, true, provider.bannerAd.adNetwork, provider.adType, ad, timeInterval, null
            )
        }
        if (provider.listener != null) {
            provider.listener!!.onAdLoaded(ad.adNetwork)
        }
    }

    companion object {
        private const val TAG = "AdmobBannersProvider"
    }

}
