package com.caltavia.ttplugins.rewardedads

import org.json.JSONObject

/** What the game hears from the rewarded ads service. */
internal interface RewardedAdsExternalListener {
    fun adIsReady()
    fun adIsNotReady()
    fun adShown(adNetwork: String?, location: String)
    fun onShowFailed()
    fun onClosedWithResult(ilrdData: JSONObject)
    fun onRevenueReceived(revenue: Double)
}
