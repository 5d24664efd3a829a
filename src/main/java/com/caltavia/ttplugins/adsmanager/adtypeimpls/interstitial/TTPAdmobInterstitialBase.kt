package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd

/** What the manager's queue holds: an interstitial loaded one at a time, or a preloader. */
interface TTPAdmobInterstitialBase : TTPAd {
    fun disable()
}
