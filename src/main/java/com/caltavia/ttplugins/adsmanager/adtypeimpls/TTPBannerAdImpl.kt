/*
 * Wraps a single AdMob AdView as the banner, forwarding its load, click, open, close and paid
 * events to one TTPBannerAdListener while tracking whether an ad is loaded. The view is created
 * when the object is built and is replaced only when setAdSize is called with hadPriorRemoteConfig
 * true. After a replacement, setAdUnitId and then loadAd must run again. A size is either a fixed
 * AdMob size or an anchored adaptive size worked out from the screen's full width in dp. Showing
 * and hiding only write breadcrumbs here, and the caller places and toggles the view returned by
 * getAdView.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls

import android.graphics.Color
import android.util.DisplayMetrics
import android.util.Pair
import android.view.View

import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdSize
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class TTPBannerAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap), TTPBannerAd {
    /**
     * Built from mAppInfo's activity when this object is constructed, before any size or unit id
     * is set.
     */
    private var mAdmobAdView: AdView = createAdmobAdView()
    private var mBannerAdsListener: TTPBannerAdListener? = null
    /**
     * True only between a successful load and the next failed load or view replacement.
     */
    private var mLoaded = false

    private fun createAdmobAdView(): AdView{
        val adView = AdView(mAppInfo.activity)
        adView.setBackgroundColor(Color.TRANSPARENT)

        // Reads the unit id from mAdmobAdView when the event fires, so the postback uses whichever
        // view is current.
        adView.setOnPaidEventListener{ adValue ->
            mBannerAdsListener?.onILRDDataReceived(this, createILRDData(adValue))
            val key = mAdmobAdView.adUnitId
            mintegralROASDataPostback(adValue, key)
        }

        adView.adListener = object : AdListener() {
            override fun onAdClicked() {
                mBannerAdsListener?.onClick(this@TTPBannerAdImpl)
            }

            override fun onAdClosed() {
                mBannerAdsListener?.onClosed(this@TTPBannerAdImpl)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // A failed refresh clears the flag even if an earlier ad is still on screen.
                mLoaded = false
                updateResponseInfoAndNetworkName(loadAdError.responseInfo)
                mBannerAdsListener?.onFailedToLoad(this@TTPBannerAdImpl, loadAdError.message)
            }

            override fun onAdImpression() {
            }

            override fun onAdLoaded() {
                // The breadcrumb is written first, then the flag is set, so isLoaded is still
                // false while the breadcrumb is written.
                sendAdLoadedBreadcrumb(adView.responseInfo, "BANNER")
                mLoaded = true
                updateResponseInfoAndNetworkName(mAdmobAdView.responseInfo)
                mBannerAdsListener?.onLoaded(this@TTPBannerAdImpl, null)
            }

            override fun onAdOpened() {
                mBannerAdsListener?.onShown(this@TTPBannerAdImpl)
            }
        }

        return adView
    }

    /**
     * The key is ignored; the unit id comes from setAdUnitId, and the view must already have a
     * size and an id before this load runs.
     */
    override fun loadAd(key: String?) {
        mAppInfo.activity.runOnUiThread {
            mAdmobAdView.loadAd(mRequestHandler.createAdRequestWithExtras(consentData))
        }
    }

    override val tag: String get() {
        return "TTPBannerAdImpl"
    }

    override fun maxAdUnitId(): String? {
        return null
    }

    override fun maxNetworkName(): String? {
        return null
    }

    override fun maxAdFormat(): String? {
        return null
    }

    override fun isLoaded(): Boolean {
        return mLoaded
    }

    override fun onResume() {
        mAdmobAdView.resume()
    }

    override fun onPause() {
        mAdmobAdView.pause()
    }

    override fun setAdSize(ttpAdSize: TTPAdSize, hadPriorRemoteConfig: Boolean) {
        // A fresh view is created when a remote config was applied before
        if (hadPriorRemoteConfig) {
            // AdMob allows an AdView's size to be set only once, so a resize needs a new view. Its
            // unit id must be set again through setAdUnitId; the old view is destroyed and the new
            // one has no ad yet.
            mAdmobAdView.destroy()
            mAdmobAdView = createAdmobAdView()
            mLoaded = false
        }

        // With hadPriorRemoteConfig false, the size goes on the existing view, so a first call
        // needs no replacement.
        mAdmobAdView.setAdSize(admobAdSize(ttpAdSize))
    }

    /**
     * Adaptive sizes take priority; otherwise each TTPAdSizeType maps to the AdMob constant of the
     * same name.
     */
    private fun admobAdSize(adSize: TTPAdSize) = when {
        adSize.isAdaptive() -> {
            calculateAdaptiveBannerSize()
        }
        else -> {
            when (adSize.getAdSizeType()) {
                TTPAdSize.TTPAdSizeType.BANNER -> AdSize.BANNER
                TTPAdSize.TTPAdSizeType.FULL_BANNER -> AdSize.FULL_BANNER
                TTPAdSize.TTPAdSizeType.LEADERBOARD -> AdSize.LEADERBOARD
            }
        }
    }

    override fun setAdUnitId(adUnitId: String?, hadPriorRemoteConfig: Boolean, isShown: Boolean) {
        // A null id is stored as an empty string; the other two arguments do not affect this call.
        mAdmobAdView.adUnitId = adUnitId ?: ""
    }

    override fun getAdView(): View {
        return mAdmobAdView
    }

    override fun setListener(listener: TTPBannerAdListener?) {
        mBannerAdsListener = listener
    }

    private fun calculateAdaptiveBannerSize(): AdSize {

        val outMetrics = DisplayMetrics()
        // getRealMetrics measures the whole display, system bars included. For example, 1080 px at
        // a density of 2.75 gives 392.7 dp, which toInt truncates to 392.
        mAppInfo.activity.windowManager.defaultDisplay.getRealMetrics(outMetrics)

        val density = outMetrics.density

        val widthDp = outMetrics.widthPixels / density
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            mAppInfo.activity.applicationContext,
            widthDp.toInt()
        )
    }

    /**
     * Computes a fresh adaptive size each time, even when the current view uses a fixed size.
     */
    override fun getAdaptiveBannerSize(): Pair<Int, Int> {
        val size = calculateAdaptiveBannerSize()
        return Pair(size.width, size.height)
    }

    override fun notifyHide() {
        // Only a breadcrumb is written; the view's visibility is left to the caller.
        TTPBreadCrumbs.writeBreadCrumb("bannersHide: ")
    }

    override fun notifyShow() {
        TTPBreadCrumbs.writeBreadCrumb("bannersShown: ")
    }
}
