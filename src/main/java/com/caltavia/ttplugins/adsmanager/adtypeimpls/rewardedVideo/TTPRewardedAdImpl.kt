/*
 * Reports rewarded ad load results to the listener for one fixed ad unit key, leaving loading and
 * showing to TTPBaseRewardedAdImpl. Both the next and current keys return that same key, so no key
 * rotation happens. Each result stores the request id before notifying; the isLast flag of a
 * failure is not used.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

class TTPRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    rewardedAdsListener: TTPRewardedAdsListener
) : TTPBaseRewardedAdImpl(serviceMap, rewardedAdsListener) {

    override val tag: String get() = "TTPRewardedAdImpl"

    override val nextAdUnitKey: String get() {
        return key
    }

    override val currentAdUnitKey: String get() {
        return key
    }

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        this.adRequestId = adRequestId
        rewardedAdsListener.onLoaded(this, loadTime, key, false)
        // onAdIsReady is sent on every successful load, with no once-only flag.
        rewardedAdsListener.onAdIsReady(network)
    }

    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
        this.adRequestId = adRequestId
        rewardedAdsListener.onFailedToLoad(this, error, null, true, false)
        rewardedAdsListener.onAdIsNotReady(error, network)
    }
}
