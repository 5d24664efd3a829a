package com.caltavia.ttplugins.adsmanager

import android.os.Bundle
import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import org.json.JSONObject

/**
 * What every AdMob format shares: the request with its consent extras, the network that served the
 * last response, the request id, and the revenue data of a paid event.
 */
abstract class TTPAdmobBaseAd(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAd {
    protected val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    protected val mRequestHandler = TTPAdRequestHandler()

    open val tag: String
        get() = javaClass.simpleName

    /** Never set by AdMob loads: it is the load time the listeners' onLoaded may carry. */
    var loadTime: Double? = null

    private var networkName = "admob-unknown"
    private var responseInfoJson: JSONObject? = null
    private var requestId: String? = null

    /** AdMob's extras for the user's consent: non-personalized ads when the consent says so. */
    protected val consentData: Bundle
        get() = Bundle().apply {
            if (serviceMap.getService(PrivacySettings::class.java)?.consent == ConsentType.NPA) {
                putString("npa", "1")
            }
        }

    override fun getAdNetwork(): String = networkName

    override fun getAdapterResponseInfo(): JSONObject? = responseInfoJson

    override fun getAdRequestId(): String? = requestId

    override fun setAdRequestId(adRequestId: String?) {
        requestId = adRequestId
    }

    /** A null response (a failed load may have none) leaves the last values. */
    fun updateResponseInfoAndNetworkName(responseInfo: ResponseInfo?) {
        if (responseInfo == null) {
            return
        }
        networkName = networkName(responseInfo)
        responseInfoJson = JSONObject()
            .put("adapterClassName", responseInfo.mediationAdapterClassName)
            .put("responseId", responseInfo.responseId)
    }

    fun createILRDData(adValue: AdValue): TTPILRDData {
        return TTPILRDData(adValue.valueMicros / 1_000_000f, adValue.currencyCode, adValue.precisionType)
    }

    /** Mintegral takes the revenue of the ads it served; no Mintegral SDK is in this build, so it is logged. */
    fun mintegralROASDataPostback(adValue: AdValue, adUnitId: String) {
        if (adNetwork == "admob-mintegral") {
            Log.d(tag, "mintegralROASDataPostback: unit=$adUnitId, micros=${adValue.valueMicros} ${adValue.currencyCode}")
        }
    }

    fun sendAdLoadedBreadcrumb(responseInfo: ResponseInfo?, format: String) {
        TTPBreadCrumbs.writeBreadCrumb("adLoaded: format=$format, adNetwork=${responseInfo?.let { networkName(it) }}")
    }

    /** "admob" for AdMob's own adapter, else "admob-" and the mediated network, e.g. admob-applovin. */
    private fun networkName(responseInfo: ResponseInfo): String {
        val adapter = responseInfo.mediationAdapterClassName ?: return "admob-unknown"
        val name = adapter.substringAfterLast('.').lowercase().removeSuffix("adapter").removeSuffix("mediation")
        return if (name == "admob") "admob" else "admob-$name"
    }
}
