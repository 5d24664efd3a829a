package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

/** Tells the manager that the rewarded ad it showed is on screen, then that it is gone. */
interface ShowingCallback {
    fun onShow(adNetwork: String)

    fun onDismiss()
}
