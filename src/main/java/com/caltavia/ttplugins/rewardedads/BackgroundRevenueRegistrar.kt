/*
 * Lets callers install the background revenue callback, which is stored in a shared field of
 * TTPRewardedAdsServiceImpl rather than on this instance.
 */
package com.caltavia.ttplugins.rewardedads

import android.util.Log

internal class BackgroundRevenueRegistrar() {
    @Synchronized
    fun setBackgroundRevenueCallback(callback: TTPRewardedAdsServiceImpl.BackgroundRevenueCallback) {
        Log.d("TTPRewardedAdsServiceImpl", "setBackgroundRevenueCallback:: ")
        TTPRewardedAdsServiceImpl.backgroundRevenueCallback = callback
    }
}
