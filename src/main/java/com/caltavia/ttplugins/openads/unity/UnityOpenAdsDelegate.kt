/*
 * Relays open-ad lifecycle events to Unity through the injected messenger, with one message name
 * per event. closeLoadingScreen wraps its flag in a JSON object, onClosed forwards the given JSON
 * as text, and the other two events send an empty payload.
 */
package com.caltavia.ttplugins.openads.unity

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.openads.OpenAdsDelegate
import org.json.JSONException
import org.json.JSONObject

class UnityOpenAdsDelegate(private val unityMessenger: TTPUnityMessenger) : OpenAdsDelegate {
    override fun closeLoadingScreen(result: Boolean) {
        Log.d(TAG, "closeLoadingScreen result: " + if (result) "YES" else "NO")
        val json = JSONObject()
        try {
            json.put("result", result)
        } catch (e: JSONException) {

        }
        // Example: result true is sent as the payload {"result":true}.
        unityMessenger.unitySendMessage("CloseLoadingScreen", json.toString())
    }

    override fun showLoadingScreen() {
        Log.d(TAG, "showLoadingScreen")
        unityMessenger.unitySendMessage("ShowLoadingScreen", "")
    }

    override fun onShown() {
        Log.d(TAG, "onShown")
        unityMessenger.unitySendMessage("OnOpenAdShown", "")
    }

    override fun onClosed(data: JSONObject?) {
        Log.d(TAG, "onClosed")
        // A null data object is sent as an empty string, the same payload the other events use.
        val msg = data?.toString() ?: ""
        unityMessenger.unitySendMessage("OnOpenAdClosed", msg)
    }

    companion object {
        private const val TAG: String = "TTPUnityOpenAdsDelegate"
    }
}
