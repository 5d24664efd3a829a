/*
 * Forwards each rewarded-ad event to Unity through the messenger and logs it under one tag.
 * Readiness uses a single message name and tells ready from not ready by a boolean in its JSON
 * payload. Show and show-failure messages carry an empty payload, the close message carries the
 * close result as its JSON text, and revenue goes as a one-field JSON object.
 */
package com.caltavia.ttplugins.rewardedads.unity

import android.util.Log

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.rewardedads.RewardedAdsExternalListener

import org.json.JSONObject

/**
 * Forwards rewarded-ad events to Unity; the first argument is the message name the Unity side
 * handles, the second its payload.
 */
internal class UnityRewardedAdsListener(private val messenger: TTPUnityMessenger) : RewardedAdsExternalListener {
    override fun adIsReady() {
        Log.d(TAG, "adIsReady")
        // For example this sends {"loaded":true}; adIsNotReady sends the same message name with
        // {"loaded":false}.
        messenger.unitySendMessage("OnRewardedAdsReady", JSONObject().put("loaded", true).toString())
    }

    override fun adIsNotReady() {
        Log.d(TAG, "adIsNotReady")
        messenger.unitySendMessage("OnRewardedAdsReady", JSONObject().put("loaded", false).toString())
    }

    override fun adShown(adNetwork: String?, location: String) {
        Log.d(TAG, "adShown: adNetwork=$adNetwork location=$location")
        // The network and location are only logged; Unity receives an empty payload.
        messenger.unitySendMessage("OnRewardedAdsShown", "")
    }

    override fun onShowFailed() {
        Log.d(TAG, "onShowFailed")
        messenger.unitySendMessage("OnRewardedAdsShowFailed", "")
    }

    /** The payload is the close result, e.g. {"shouldReward":true,"revenue":0.001,...}. */
    override fun onClosedWithResult(ilrdData: JSONObject) {
        Log.d(TAG, "onClosedWithResult: $ilrdData")
        messenger.unitySendMessage("OnRewardedAdsClosed", ilrdData.toString())
    }

    override fun onRevenueReceived(revenue: Double) {
        Log.d(TAG, "onRevenueReceived: $revenue")
        // A revenue of 0.001 arrives in Unity as {"revenue":0.001}.
        messenger.unitySendMessage("OnRewardedAdsRevenueReceived", JSONObject().put("revenue", revenue).toString())
    }

    companion object {
        private const val TAG = "TTPUnityRewardedAdsListener"
    }
}
