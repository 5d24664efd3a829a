package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

/** An interstitial served from a preloaded buffer. */
interface TTPAdmobInterstitialPreload : TTPAdmobInterstitialBase {
    fun startPreloading(preloadNumOfAds: Int)

    fun show()
}
