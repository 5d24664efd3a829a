/*
 * Caching is governed by flags. handleCaching loads only when the unit id is set and nothing is
 * loading, showing or loaded, and offline or in the background it records the wish in
 * mShouldCacheNewAd. tryToShow either shows the loaded ad, setting showing and raising the loading
 * screen, or falls back to caching. The load callbacks clear loading, while show-failed and closed
 * clear showing, close the loading screen and cache again. init hands this object to a lifecycle
 * listener and a connectivity receiver.
 */
package com.caltavia.ttplugins.openads

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.Log
import com.caltavia.ttplugins.adsmanager.adtypeimpls.TTPAppOpenAdImpl
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.openads.android.AndroidOpenAdsDelegate
import com.caltavia.ttplugins.openads.unity.UnityOpenAdsDelegate
import org.json.JSONObject

/**
 * Keeps one app-open ad loaded while online and in the foreground, and shows it at an app start or
 * a return from the background, between the delegate's loading screen calls.
 */
class TTPOpenAdsImpl(serviceMap: TTPServiceManager.ServiceMap, config: JSONObject) : TTPAppOpenAdListener {
    val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    val mAnalytics: Analytics? = serviceMap.getService(Analytics::class.java)
    /**
     * Only the initial value is computed here; this class never refreshes it.
     */
    var mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
    var mApplicationInBG = false
    var mOnStartCalled = false
    /**
     * Set when a load was deferred or failed, marking that a new load is still wanted.
     */
    var mShouldCacheNewAd = false

    /**
     * When the key is absent, optString returns an empty string, and handleCaching then never
     * loads.
     */
    private val adUnitId = config.optString("openAdsAdMobKey")
    private val openAd: TTPAppOpenAd = TTPAppOpenAdImpl(serviceMap)
    /**
     * With a Unity messenger the events go to Unity; otherwise they go to the Android delegate on
     * the activity.
     */
    private val delegate: OpenAdsDelegate = serviceMap.getService(TTPUnityMessenger::class.java)
        ?.let { UnityOpenAdsDelegate(it) } ?: AndroidOpenAdsDelegate(mAppInfo.activity)
    /**
     * loading and showing prevent overlapping loads and shows; only the ad callbacks clear them.
     */
    private var loading = false
    private var showing = false

    init {
        openAd.setAdListener(this)
        serviceMap.getService(TTPAppLifeCycleMgr::class.java).register(OpenAdsLifecycleListener(this))
        mAppInfo.activity.registerReceiver(OpenAdsConnectivityReceiver(this), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // This runs after the ad listener is set, so a load started now reports back here.
        handleCaching("start")
    }

    /** Loads an ad when none is loaded or loading; offline or in the background it waits for the next resume. */
    fun handleCaching(reason: String) {
        Log.d(TAG, "handleCaching: $reason")
        // Example: called while an ad is loaded, this returns at once and leaves mShouldCacheNewAd
        // untouched.
        if (adUnitId.isEmpty() || loading || showing || openAd.isLoaded()) {
            return
        }
        // Nothing loads now; the flag records that a load is still wanted.
        if (!mConnected || mApplicationInBG) {
            mShouldCacheNewAd = true
            return
        }
        loading = true
        openAd.loadAd(mAppInfo.activity, adUnitId)
    }

    fun tryToShow(sessionState: TTPSessionMgr.SessionState) {
        Log.d(TAG, "tryToShow: $sessionState")
        // A call made during a show, or with nothing loaded, becomes a caching attempt instead.
        if (showing || !openAd.isLoaded()) {
            handleCaching("tryToShow")
            return
        }
        // showing is set before the loading screen and show, so a later call cannot start a second
        // show.
        showing = true
        delegate.showLoadingScreen()
        openAd.show(mAppInfo.activity)
    }

    override fun onLoaded(ad: TTPAd, loadTime: Double?) {
        // The loaded ad stays until shown, and its isLoaded blocks further caching until then.
        loading = false
    }

    override fun onFailedToLoad(ad: TTPAd, error: String?) {
        Log.d(TAG, "onFailedToLoad: $error")
        loading = false
        // No retry is scheduled here; the next handleCaching call loads again.
        mShouldCacheNewAd = true
    }

    override fun onShowFailed(error: String?) {
        Log.d(TAG, "onShowFailed: $error")
        showing = false
        delegate.closeLoadingScreen(false)
        handleCaching("onShowFailed")
    }

    override fun onShown(ad: TTPAd) {
        delegate.onShown()
    }

    override fun onClick(ad: TTPAd) {}

    override fun onClosed(ad: TTPAd) {
        // showing is cleared before handleCaching, which would otherwise return early.
        showing = false
        delegate.closeLoadingScreen(true)
        delegate.onClosed(null)
        handleCaching("onClosed")
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {}

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {}

    companion object {
        private const val TAG = "TTPOpenAdsImpl"
    }
}
