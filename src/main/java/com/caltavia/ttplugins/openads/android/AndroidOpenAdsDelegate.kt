/*
 * Forwards open-ad lifecycle events as local broadcasts to receivers in the same app, with the
 * event name as the intent action. closeLoadingScreen sends a boolean "result" extra.
 * showLoadingScreen and onClosed send their own name as a "message" extra. onShown only logs.
 * Receivers must register with LocalBroadcastManager for these action strings.
 */
package com.caltavia.ttplugins.openads.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caltavia.ttplugins.openads.OpenAdsDelegate
import org.json.JSONObject

class AndroidOpenAdsDelegate(context: Activity) : OpenAdsDelegate {
    private val context: Context = context

    override fun closeLoadingScreen(result: Boolean) {
        Log.d("TTPNativeOpenAdsDelegate", "closeLoadingScreen")
        val intent = Intent("closeLoadingScreen")
        intent.putExtra("result", result)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun showLoadingScreen() {
        Log.d("TTPNativeOpenAdsDelegate", "showLoadingScreen")

        val intent = Intent("showLoadingScreen")
        intent.putExtra("message", "showLoadingScreen")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onShown() {
        Log.d("TTPNativeOpenAdsDelegate", "onShown")
    }

    override fun onClosed(data: JSONObject?) {
        Log.d("TTPNativeOpenAdsDelegate", "onClosed")
        val intent = Intent("onClosed")
        intent.putExtra("message", "onClosed")
        // The data argument is not added to the intent; receivers get only the fixed message
        // extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

}
