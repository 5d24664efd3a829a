package com.caltavia.ttplugins.openads

import org.json.JSONObject

/** Where the open-ad events go: Unity, or local broadcasts of an Android host. */
interface OpenAdsDelegate {
    fun closeLoadingScreen(result: Boolean)
    fun showLoadingScreen()
    fun onShown()
    fun onClosed(data: JSONObject?)
}
