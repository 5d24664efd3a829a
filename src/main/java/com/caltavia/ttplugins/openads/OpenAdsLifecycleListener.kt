/*
 * Relays app lifecycle events to the open-ads implementation. It updates shared flags for
 * connectivity, background state and whether onStart ran, and triggers caching and show attempts.
 * onStart only sets mOnStartCalled, and the following onResume consumes it to decide whether to
 * try showing an ad.
 */
package com.caltavia.ttplugins.openads

import android.os.Bundle
import android.util.Log

import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener

import org.json.JSONObject

internal class OpenAdsLifecycleListener(private val openAds: TTPOpenAdsImpl) : AppLifeCycleOptionalListener() {
	override fun onStart(savedInstanceState: Bundle?) {
		openAds.mAnalytics?.logEvent(2L, "openAdsOnStart", null, false)
		Log.d("TTPOpenAdsImpl", "onStart")
		openAds.apply {
			mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
			mApplicationInBG = false
			mOnStartCalled = true
		}
	}

	override fun onPaused() {
		Log.d("TTPOpenAdsImpl", "onPaused")
		openAds.mApplicationInBG = true
	}

	override fun onResume(sessionState: TTPSessionMgr.SessionState) {
		Log.d("TTPOpenAdsImpl", "onResume")
		openAds.mAnalytics?.logEvent(
				2L,
				"openAdsOnResume",
				JSONObject().apply {
					put("appStart", sessionState == TTPSessionMgr.SessionState.APP_START)
				},
				false)

		openAds.apply {
			mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
			mApplicationInBG = false
		}

		openAds.apply {
			// A pending caching request flagged elsewhere is consumed once here; the flag is
			// cleared before handleCaching runs.
			if (mShouldCacheNewAd) {
				mShouldCacheNewAd = false
				handleCaching("onResume")
			}
		}

		// A show is attempted on an app-start session or after onStart. Resetting mOnStartCalled
		// stops later plain resumes from showing again.
		if (sessionState == TTPSessionMgr.SessionState.APP_START || openAds.mOnStartCalled) {
			openAds.mOnStartCalled = false
			openAds.tryToShow(sessionState)
		}
	}
}
