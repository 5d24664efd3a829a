/*
 * Forwards interstitial ad revenue to the Unity side as a JSON message.
 */
package com.caltavia.ttplugins.interstitials

import android.util.Log

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger

import org.json.JSONException
import org.json.JSONObject

internal class InterstitialUnityDelegate(private val mUnityMessenger: TTPUnityMessenger) {

	fun reportRevenue(revenue: Double) {
		Log.d("TTPUnityInterstitialDelegate", "onRevenueReceived: $revenue")

		// The payload is {"revenue": value}. A JSONException from put, as org.json raises for NaN,
		// is ignored, so the message is still sent without the field.
		JSONObject().apply {
			try {
				put("revenue", revenue)
			} catch (ignored: JSONException) {
			}
			mUnityMessenger.unitySendMessage("OnInterstitialRevenueReceived", toString())
		}
	}
}
