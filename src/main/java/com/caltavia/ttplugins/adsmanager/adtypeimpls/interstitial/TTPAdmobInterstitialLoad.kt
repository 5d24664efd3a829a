package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

/** An interstitial loaded one at a time: true once an ad unit loaded, false after the last one failed. */
internal interface TTPAdmobInterstitialLoad : TTPAdmobInterstitialBase {
    suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean

    fun show(showingCallback: ShowingCallback)
}
