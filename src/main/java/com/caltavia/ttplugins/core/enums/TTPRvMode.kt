package com.caltavia.ttplugins.core.enums

/** How rewarded ads are loaded; key is the ad unit the mode starts from. */
sealed class TTPRvMode(val key: String) {
    class Disabled(key: String) : TTPRvMode(key)
    class SingleCaching(key: String) : TTPRvMode(key)
    class Waterfall(val waterfallArray: List<String>, key: String) : TTPRvMode(key)
    class PreloadCaching(val numOfAds: Int, key: String) : TTPRvMode(key)
}
