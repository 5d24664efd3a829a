/*
 * Chooses the interstitial loading mode from the local "interstitials" configuration section, then
 * again on each remote config update. The init block reads the local AdMob key and derives a mode
 * through loadModeFromConfig only when that key is non-empty; otherwise mode stays Disabled.
 * onRemoteConfigUpdate re-resolves the key and can disable ads. Otherwise it picks waterfall,
 * preload caching or single caching, falling back to the local section when the remote payload has
 * no mode. mode, adMobKey and waterfallList are mutable state that each update rewrites.
 */
package com.caltavia.ttplugins.interstitials

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPInterMode

import org.json.JSONObject

internal class InterstitialConfig(serviceMap: TTPServiceManager.ServiceMap) {
	companion object {
		internal val logTag: String = InterstitialConfig::class.java.simpleName
		internal const val configSection: String = "interstitials"
		// Config keys and mode values
		internal const val modeKey: String = "interMode"
		internal const val waterfallMode: String = "waterfall"
		private const val preloadCachingMode: String = "preloadCaching"
		internal const val waterfallKey: String = "interstitialWaterfall"
		internal const val numOfAdsKey: String = "admobInterPreloadNumOfAds"
	}

	internal var adMobKey: String = ""
	internal var mode: TTPInterMode = TTPInterMode.Disabled
	private var waterfallList: List<String> = emptyList()
	/**
	 * Read once at construction; every later fallback to local settings reads this same object.
	 */
	private val configuration: JSONObject = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(configSection)

	private fun reloadAdMobKey() {
		adMobKey = configuration.optString("interstitialsAdMobKey", "")
	}

	init {
		configuration.optString("interstitialsAdMobKey", "").also {
			if (it.isNotEmpty()) {
				adMobKey = it
				mode = TTPInterMode.SingleCaching(adMobKey)
				waterfallList = emptyList()
			}
		}
		if (mode is TTPInterMode.SingleCaching) {
			loadModeFromConfig()
		}
	}

	fun onRemoteConfigUpdate(remoteConfig: JSONObject?) {
		remoteConfig?.run {
			// A key in the remote payload wins; otherwise the local key is restored, so a key from
			// an earlier remote update does not linger.
			adMobKey = if (has("interstitialsAdMobKey")) {
				optString("interstitialsAdMobKey", adMobKey)
			} else {
				configuration.optString("interstitialsAdMobKey", "")
			}
		} ?: run {
			reloadAdMobKey()
		}
		// Ads are forced to Disabled, with the waterfall cleared, by the literal "disable" as key,
		// by an empty key, or by a remote disableAds flag of true.
		val shouldEnableAds = adMobKey != "disable" && adMobKey.isNotEmpty()
		if (!shouldEnableAds || (remoteConfig?.optBoolean("disableAds", false) == true)) {
			mode = TTPInterMode.Disabled
			waterfallList = emptyList()
			return
		}
		// With no remote mode, the locally configured mode is rebuilt using the key just resolved.
		if (remoteConfig == null || !remoteConfig.has(modeKey)) {
			return loadModeFromConfig()
		}

		when (remoteConfig.optString(modeKey)) {
			waterfallMode -> {
				// If no usable waterfall is found, control falls through to single caching below.
				if (onRemoteConfigUpdateHandleWaterfall(remoteConfig)) {
					return
				}
			}

			preloadCachingMode -> {
				// Clamped to 1..5 with a default of 3: 0 gives 1, 8 gives 5, and a missing value
				// gives 3.
				val requestedAds = remoteConfig.optInt(numOfAdsKey, 3)
				val numOfAds = when {
					requestedAds <= 0 -> 1
					requestedAds > 5 -> 5
					else -> requestedAds
				}
				mode = TTPInterMode.PreloadCaching(numOfAds, adMobKey)
				waterfallList = emptyList()
				return
			}
		}

		mode = TTPInterMode.SingleCaching(adMobKey)
		waterfallList = emptyList()
	}

	private fun onRemoteConfigUpdateHandleWaterfall(remoteConfig: JSONObject): Boolean {
		// Prefers the remote list. The local list is used only when the local section also selects
		// waterfall mode; otherwise false is returned.
		val waterfallArray = getWaterfall(remoteConfig)?.takeIf { it.isNotEmpty() } ?: run {
			if (configuration.optString(modeKey) == waterfallMode)
				getWaterfall(configuration)?.takeIf { it.isNotEmpty() }
			else
				null
		} ?: return false

		Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
		Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: waterfallArray = ${waterfallArray.joinToString(",")}")
		mode = TTPInterMode.Waterfall(waterfallArray)
		waterfallList = waterfallArray
		return true
	}

	/**
	 * Returns the non-empty strings of the array under the waterfall key, so ["a", "", null]
	 * yields ["a"]. Returns null when the key is missing, the value is not an array, or no entry
	 * survives.
	 */
	private fun getWaterfall(source: JSONObject): ArrayList<String>? {
		if (!source.has(waterfallKey)) {
			Log.d(logTag, "getWaterfall: waterfallArray is not present")
			return null
		}

		val waterfallJson = source.optJSONArray(waterfallKey) ?: return null

		val waterfallArray = ArrayList<String>()
		for (i in 0 until waterfallJson.length()) {
			val value = waterfallJson.optString(i, null)
			if (!value.isNullOrEmpty()) {
				waterfallArray.add(value)
			}
		}
		Log.d(logTag, "getWaterfall: waterfallArray = ${waterfallArray.joinToString(",")}")
		return waterfallArray.takeIf { it.isNotEmpty() }
	}

	fun describeMode(): String {
		return when (val mode = mode) {
			is TTPInterMode.Disabled -> "disabled"
			is TTPInterMode.SingleCaching -> "singleCaching with key: ${mode.key}"
			is TTPInterMode.Waterfall -> "waterfall with: ${mode.waterfallArray}"
			is TTPInterMode.PreloadCaching -> "preloadCaching with key: ${mode.key} and numOfAds: ${mode.numOfAds}"
		}
	}

	/**
	 * Builds mode from the local section. Any branch that yields null, such as waterfall mode with
	 * no usable list, ends in SingleCaching with the current key.
	 */
	private fun loadModeFromConfig() {
		val mode = when (configuration.optString(modeKey)) {
			waterfallMode -> {
				getWaterfall(configuration)?.also {
					waterfallList = it
				}?.let { TTPInterMode.Waterfall(it) }
			}

			preloadCachingMode -> {
				val numOfAds = if (configuration.optString(modeKey) == preloadCachingMode) {
					val requestedAds = configuration.optInt(numOfAdsKey, 3)
					when {
						requestedAds <= 0 -> 1
						requestedAds > 5 -> 5
						else -> requestedAds
					}
				} else null

				numOfAds?.let {
					waterfallList = emptyList()
					TTPInterMode.PreloadCaching(it, adMobKey)
				}
			}

			else -> {
				waterfallList = emptyList()
				null
			}
		} ?: TTPInterMode.SingleCaching(adMobKey)
		this.mode = mode
	}
}
