/*
 * Answers whether a rewarded placement can be shown under a given interstitial RV mode. It
 * combines the rewarded service's load state with the interstitial service's backfill readiness.
 * The normal and max-value modes rely on the rewarded ad alone, while both backfill modes also
 * accept a ready interstitial.
 */
package com.caltavia.ttplugins.rewardedads

import android.util.Log
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode

internal class RvBackfillReadiness(
    val rvService: TTPRewardedAdsServiceImpl,
    val interService: Interstitials
) {
    /**
     * Revenue holders that start as null and are not read by isReadyForMode.
     */
    var rvRevenue: Double? = null
    var interRevenue: Double? = null

    fun isReadyForMode(mode: TTPInterstitialRvMode): Boolean {
        val isRVReady = rvService.adIsLoaded()
        val isInterReady = interService.isReadyAsRVBackfill
        Log.d("TTPInterRVBackfill", "isReady called for mode: $mode; isRVReady: $isRVReady; isInterReady: $isInterReady")
        when (mode) {
            TTPInterstitialRvMode.TTP_INTER_NORMAL,
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> {
                return isRVReady
            }
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL,
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {
                // Example: with no rewarded ad loaded but an interstitial ready as backfill, these
                // modes return true while the normal modes return false.
                return isRVReady || isInterReady
            }
        }
        TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Backfill_Load)
        Log.e("TTPInterRVBackfill", "isReady unknown mode!")
        return false
    }

}
