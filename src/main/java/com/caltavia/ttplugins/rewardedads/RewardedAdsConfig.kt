/*
 * Decides how rewarded ads are loaded and keeps the chosen TTPRvMode together with the AdMob key
 * and waterfall list behind it. The constructor reads the local "rewardedAds" configuration once
 * and keeps it. Later remote-config updates fall back to that stored copy whenever remote values
 * are missing or unusable. Modes are settled in order: disabled first, then waterfall, then
 * preload caching, with single caching as the default.
 */
package com.caltavia.ttplugins.rewardedads

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPRvMode
import org.json.JSONObject

internal class RewardedAdsConfig(serviceMap: TTPServiceManager.ServiceMap) {
    /**
     * Remains Disabled after construction only when the local AdMob key is empty, because init
     * changes it only for a non-empty key.
     */
    var rvMode: TTPRvMode = TTPRvMode.Disabled("")
    val mode: TTPRvMode get() = rvMode
    var adMobKey: String = ""
    var waterfall: List<String> = emptyList()
    /**
     * Local configuration snapshot, reused by onRemoteConfigUpdate, updateRvMode and
     * refreshAdMobKey as the fallback source.
     */
    private val config: JSONObject

    init {
        val configuration: TTPConfiguration = serviceMap.getService(TTPConfiguration::class.java)
        config = configuration.getConfiguration(REWARDED_ADS_KEY)
        val key = config.optString("rewardedAdsAdMobKey", "")
        if (key.isNotEmpty()) {
            adMobKey = key
            rvMode = TTPRvMode.SingleCaching(adMobKey)
            this.waterfall = emptyList()
        }
        // Reached only with a non-empty local key; this refines single caching into waterfall or
        // preload caching if the local rvMode asks for it.
        if (rvMode is TTPRvMode.SingleCaching) {
            this.updateRvMode()
        }
    }

    fun onRemoteConfigUpdate(remoteConfig: JSONObject?) {
        if (remoteConfig != null) {
            // A remote key overrides the current one. If the key or the whole remote config is
            // absent, the key reverts to the local value, so an earlier remote override does not
            // carry over.
            if (remoteConfig.has("rewardedAdsAdMobKey")) {
                adMobKey = remoteConfig.optString("rewardedAdsAdMobKey", adMobKey)
            } else {
                refreshAdMobKey(this)
            }
        } else {
            refreshAdMobKey(this)
        }
        // The literal key "disable", an empty key or a remote disableAds of true turns ads off and
        // clears the waterfall, whatever rvMode says.
        val isDisabled = adMobKey == "disable" || adMobKey.isEmpty()
        val disableAds = remoteConfig?.optBoolean("disableAds", false) ?: false
        if (isDisabled || disableAds) {
            rvMode = TTPRvMode.Disabled(adMobKey)
            this.waterfall = emptyList()
            return
        }
        when {
            // A remote rvMode decides the mode. Without one, updateRvMode derives it from the
            // local config using the current key.
            remoteConfig != null && remoteConfig.has(RV_MODE_KEY) -> {
                val mode: String = remoteConfig.optString(RV_MODE_KEY)
                if (mode == WATERFALL_MODE) {
                    val waterfallArray = getWaterfall(remoteConfig)
                    if (waterfallArray != null && waterfallArray.isNotEmpty()) {
                        Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                        Log.d(TAG, "onRemoteConfigUpdate: waterfallArray = " + waterfallArray.joinToString(","))
                        rvMode = TTPRvMode.Waterfall(waterfallArray, adMobKey)
                        this.waterfall = waterfallArray
                    } else {
                        // Remote waterfall mode with no usable remote list falls back to the local
                        // list, but only if the local config is also in waterfall mode; otherwise
                        // the mode becomes single caching.
                        val waterfall = if (config.optString(RV_MODE_KEY) == WATERFALL_MODE) {
                            getWaterfall(config)
                        } else {
                            null
                        }
                        if (waterfall != null && waterfall.isNotEmpty()) {
                            Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                            Log.d(TAG, "onRemoteConfigUpdate: waterfallArray = " + waterfall.joinToString(","))
                            rvMode = TTPRvMode.Waterfall(waterfall, adMobKey)
                            this.waterfall = waterfall
                        } else {
                            rvMode = TTPRvMode.SingleCaching(adMobKey)
                            this.waterfall = emptyList()
                        }
                    }
                } else if (mode == PRELOAD_CACHING_MODE) {
                    // The count defaults to 3 when absent and is clamped to 1..5. For example, 0
                    // becomes 1, 8 becomes 5, and 4 stays 4.
                    val preloadNumOfAds = remoteConfig.optInt(ADMOB_RV_PRELOAD_NUM_OF_ADS_KEY, 3)
                    val numAds = when {
                        preloadNumOfAds <= 0 -> 1
                        preloadNumOfAds > 5 -> 5
                        else -> preloadNumOfAds
                    }
                    rvMode = TTPRvMode.PreloadCaching(numAds, adMobKey)
                    this.waterfall = emptyList()
                } else {
                    rvMode = TTPRvMode.SingleCaching(adMobKey)
                    this.waterfall = emptyList()
                }
            }
            else -> updateRvMode()
        }
    }

    /**
     * Derives the mode from the local config only, keeping waterfall in step with it. Waterfall
     * mode without usable entries and any unrecognised mode string end in SingleCaching with the
     * current adMobKey.
     */
    fun updateRvMode() {
        var mode: TTPRvMode? = null
        if (config.optString(RV_MODE_KEY) == WATERFALL_MODE) {
            val waterfallArray: List<String>? = getWaterfall(config)
            this.waterfall = waterfallArray ?: emptyList()
            if (waterfallArray != null) {
                mode = TTPRvMode.Waterfall(waterfallArray, adMobKey)
            }
        } else if (config.optString(RV_MODE_KEY) == PRELOAD_CACHING_MODE) {
            val numOfAds = if (config.optString(RV_MODE_KEY) == PRELOAD_CACHING_MODE) {
                val preloadNumOfAds = config.optInt(ADMOB_RV_PRELOAD_NUM_OF_ADS_KEY, 3)
                when {
                    preloadNumOfAds <= 0 -> 1
                    preloadNumOfAds > 5 -> 5
                    else -> preloadNumOfAds
                }
            } else {
                null
            }
            if (numOfAds != null) {
                this.waterfall = emptyList()
                mode = TTPRvMode.PreloadCaching(numOfAds, adMobKey)
            }
        } else {
            this.waterfall = emptyList()
        }
        // A null mode here means no waterfall list and no preload mode was found, so single
        // caching is used.
        rvMode = mode ?: TTPRvMode.SingleCaching(adMobKey)
    }

    companion object {
        const val REWARDED_ADS_KEY: String = "rewardedAds"
        const val TAG: String = "TTPRewardedAdsServiceImpl"
        const val RV_MODE_KEY: String = "rvMode"
        const val WATERFALL_MODE: String = "waterfall"
        const val PRELOAD_CACHING_MODE: String = "preloadCaching"
        private const val REWARDED_ADS_WATERFALL_KEY: String = "rewardedAdsWaterfall"
        private const val ADMOB_RV_PRELOAD_NUM_OF_ADS_KEY: String = "admobRvPreloadNumOfAds"

        /**
         * Lives in the companion, so it takes the instance explicitly to reach its private config.
         * A missing key yields an empty string, which onRemoteConfigUpdate treats as disabled.
         */
        private fun refreshAdMobKey(self: RewardedAdsConfig) {
            self.adMobKey = self.config.optString("rewardedAdsAdMobKey", "")
        }

        /**
         * Collects the non-empty entries of the "rewardedAdsWaterfall" array. For example,
         * ["a","","b"] gives [a, b]. It returns null when the key is missing, the value is not an
         * array, or no entry survives.
         */
        private fun getWaterfall(config: JSONObject): ArrayList<String>? {
            if (!config.has(REWARDED_ADS_WATERFALL_KEY)) {
                Log.d(TAG, "getWaterfall: waterfallArray is not present")
                return null
            }
            val waterfallList = config.optJSONArray(REWARDED_ADS_WATERFALL_KEY) ?: return null
            val waterfallArray = ArrayList<String>()
            for (i in 0..<waterfallList.length()) {
                val item = waterfallList.optString(i, null)
                if (item != null && item.isNotEmpty()) {
                    waterfallArray.add(item)
                }
            }
            Log.d("TTPRewardedAdsServiceImpl", "getWaterfall: waterfallArray = " + waterfallArray.joinToString(","))
            // Returning null instead of an empty list lets callers treat "no usable waterfall"
            // with a single null check.
            return if (waterfallArray.isEmpty()) {
                null
            } else {
                waterfallArray
            }
        }
    }
}
