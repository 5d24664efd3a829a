package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

/** Tells the manager that the interstitial it showed is on screen, then that it is gone. */
interface ShowingCallback {
    fun onShow(adNetwork: String)

    fun onDismiss()
}
