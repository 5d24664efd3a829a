package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener

/** A rewarded ad served from a preloaded buffer. */
interface TTPAdmobRvPreload : TTPAdmobRvBase {
    fun startPreloading(preloadNumOfAds: Int)

    fun show(rewardListener: TTPEarnedRewardListener)
}
