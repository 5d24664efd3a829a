package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener

/** A rewarded ad loaded one at a time: true once an ad unit loaded, false after the last one failed. */
interface TTPAdmobRvLoad : TTPAdmobRvBase {
    suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean

    fun show(rewardListener: TTPEarnedRewardListener, showingCallback: ShowingCallback)
}
