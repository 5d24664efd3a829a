/*
 * On each broadcast it receives, refreshes the open-ads connectivity flag from the current network
 * state.
 */
package com.caltavia.ttplugins.openads

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.caltavia.ttplugins.core.common.TTPUtils

internal class OpenAdsConnectivityReceiver(private val openAds: TTPOpenAdsImpl) : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		openAds.mConnected = TTPUtils.isNetworkAvailable(openAds.mAppInfo.activity)
		Log.d("TTPOpenAdsImpl", "onConnectivityChanged:: connected - " + openAds.mConnected)

		// Only a connected state triggers a caching attempt; losing the network just records the
		// flag.
		if (openAds.mConnected) {
			openAds.handleCaching("onConnectivityChanged")
		}
	}
}
