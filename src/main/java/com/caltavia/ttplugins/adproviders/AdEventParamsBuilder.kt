/*
 * Builds the JSON parameters for one ad format's show, impression and revenue events. Callers set
 * location, mode and provider before a show, and each build reads their current values. The ILRD
 * and show-failed events are sent straight to Analytics as type 3. They are dropped when no
 * Analytics service is registered.
 */
package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import org.json.JSONObject

/**
 * The parameters of one format's show, impression and revenue events, with the location and mode
 * of the last show; the revenue and show-failed events go to analytics.
 */
class AdEventParamsBuilder(private val serviceMap: TTPServiceManager.ServiceMap, private val adType: TTPAdType) {
    /**
     * When null, every event carries "NA" as its location.
     */
    var location: String? = null
    /**
     * When null, the key is left out entirely, because putOpt skips null values.
     */
    var interstitialRvMode: TTPInterstitialRvMode? = null
    /** Names the provider in place of the ad's network when set. */
    var adProvider: String? = null

    /**
     * The service is looked up on every use, so an Analytics registered later is still picked up.
     */
    private val analytics: Analytics?
        get() = serviceMap.getService(Analytics::class.java)

    /**
     * The provider name is chosen in order: the adProvider field, then the ad's network, then
     * "NA". For example, with adProvider null and network "admob-applovin", the result is
     * "admob-applovin".
     */
    private fun baseParams(adNetwork: String?): JSONObject = JSONObject()
        .put("adProvider", adProvider ?: adNetwork ?: "NA")
        .put("adType", adType.name)
        .put("location", location ?: "NA")
        .putOpt("interstitialRvMode", interstitialRvMode?.name)

    fun buildIlrdParams(ilrdData: TTPILRDData, adNetwork: String?): JSONObject = baseParams(adNetwork)
        .put("revenue", ilrdData.revenue)
        .put("currency", ilrdData.currency)
        .put("precision", ilrdData.precision)
        .putOpt("adUnitId", ilrdData.adUnitId)

    /**
     * sessionIndex falls back to 0 when no session manager is registered. inHouse is always 0.
     */
    fun buildShowParams(ad: TTPAd?): JSONObject = baseParams(ad?.adNetwork)
        .put("sessionIndex", serviceMap.getService(TTPSessionMgr::class.java)?.sessionNumber ?: 0)
        .put("inHouse", 0)

    /**
     * ad_platform is fixed at "admob". ad_source uses the same order of precedence as baseParams.
     */
    fun buildImpressionParams(ad: TTPAd?, adUnitName: String?): JSONObject = JSONObject()
        .put("ad_platform", "admob")
        .put("ad_source", adProvider ?: ad?.adNetwork ?: "NA")
        .put("ad_format", adType.name)
        .put("ad_unit_name", adUnitName ?: "NA")

    fun sendIlrdEvent(ad: TTPAd, ilrdData: TTPILRDData, adUnitName: String?) {
        // The unit name falls back to the ILRD data's adUnitId, and from there to "NA".
        val params = buildImpressionParams(ad, adUnitName ?: ilrdData.adUnitId)
            .put("value", ilrdData.revenue)
            .put("currency", ilrdData.currency)
        analytics?.logEvent(3L, "custom_ad_impression", params, false)
    }

    /**
     * This uses its own adType argument, not the builder's. The location is the one set for the
     * last show.
     */
    fun sendShowFailedEvent(adType: TTPAdType, error: String?, adNetworkName: String?) {
        val params = JSONObject()
            .put("adType", adType.name)
            .put("adProvider", adNetworkName ?: "NA")
            .put("location", location ?: "NA")
            .put("error", error ?: "NA")
        analytics?.logEvent(3L, "adShowFailed", params, false)
    }

    // The banner provider's names for the same jobs.
    fun buildAdShowParams(ad: TTPAd?): JSONObject = buildShowParams(ad)

    /**
     * This and reportIlrd only forward to the builders above.
     */
    fun buildFirebaseImpressionEvent(ad: TTPAd?, adUnitName: String?): JSONObject = buildImpressionParams(ad, adUnitName)

    fun reportIlrd(ad: TTPAd, ilrdData: TTPILRDData, adUnitName: String?) = sendIlrdEvent(ad, ilrdData, adUnitName)
}
