package com.caltavia.ttplugins.adsmanager

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

/** Builds the AdMob requests of every format, with the consent extras for AdMob's adapter. */
class TTPAdRequestHandler {
    fun createAdRequestWithExtras(consentData: Bundle): AdRequest {
        return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, consentData).build()
    }
}
