package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd

/** What the manager's queue holds: a rewarded ad loaded one at a time, or a preloader. */
interface TTPAdmobRvBase : TTPAd {
    fun disable()
}
