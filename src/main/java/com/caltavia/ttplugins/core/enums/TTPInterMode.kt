/*
 * Interstitial loading modes: disabled, one cached unit by key, a waterfall list of unit keys, or
 * a preload count with a key.
 */
package com.caltavia.ttplugins.core.enums

/** How interstitials are loaded. */
sealed class TTPInterMode {
    object Disabled : TTPInterMode()
    class SingleCaching(val key: String) : TTPInterMode()
    class Waterfall(val waterfallArray: List<String>) : TTPInterMode()
    class PreloadCaching(val numOfAds: Int, val key: String) : TTPInterMode()
}
